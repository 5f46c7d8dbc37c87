/*
 * Asks a remote server on a background thread whether the apps listed in the shared
 * StubAppConfig.Config can be installed or updated, then fetches their download details and
 * reports the outcome to the Handler given at construction. The constructor records the device
 * model and, on mobile data, the SIM's MCC and MNC. For the 460/03 pair, run first tries an XML
 * lookup for alternative server hosts, then sends the update check request. While parsing the
 * check response it writes per-app availability into the config; when the result element closes
 * with no app at 0, it runs the download query synchronously, which appends one entry per app to
 * mID, mResult and mDownloadUri and stores sizes and signatures in the config. The check's finally
 * block then compares those lists with the app count and sends either a total size and download
 * request or an error message.
 */
package com.sec.kidsplat.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateCheckThread extends Thread {
	private static final String TAG = "UpdateCheckThread";
	/**
	 * Read by both isCSCExistFile and getCSCVersion; getCSC reports a value only when this file
	 * exists and yields readable content.
	 */
	private static final String CSC_PATH = "/system/csc/sales_code.dat";
	private Context mContext;
	/**
	 * Set by cancel(). Only the three sendMessage overloads check it, so cancelling suppresses
	 * their messages but does not stop network work in progress, and the what 1 message from
	 * doMultipleCheckUpdate is not gated by it.
	 */
	private boolean mFlagCancel = false;
	private Handler mHandler;

	/**
	 * Filled from mConfig in init; all three stay null when no config is given.
	 */
	private String mCheckServerUrl;
	private String mDownloadServerUrl;
	private String mCTCServerUrl;
	private String mAppApkName;
	/**
	 * These three strings are the Bundle keys for the id, result and download URI lists attached
	 * to a DOWNLOAD_STATUS message, so the receiving Handler must read them with the same text.
	 */
	private String MESSAGE_ID = "id of the message";
	private String MESSAGE_RESULT = "result of the message";
	private String MESSAGE_DATA_URI = "uri of the message";

	/**
	 * VERSION_CODE serves both as the MESSAGE_CMD value and as the Bundle key of the version
	 * string sent from multipleCheckUpdate.
	 */
	private String VERSION_CODE = "version code of the app";
	private String SIGNATURE = "signature of the app";
	/**
	 * Parallel lists: checkMultipleDownload appends one entry to each at every closing contentSize
	 * tag, so index i in all three belongs to the same app; nothing here clears them.
	 */
	private ArrayList<String> mID = new ArrayList<String>();
	private ArrayList<String> mDownloadUri = new ArrayList<String>();
	private ArrayList<String> mResult = new ArrayList<String>();
	/**
	 * These stay null unless getUrlForCTC reaches a closing serverURL tag;
	 * getMultipleResultUpdateCheck falls back to mDownloadServerUrl while the download one is null
	 * or empty.
	 */
	private String mUpdateUriCTC = null;
	private String mDownloadUriCTC = null;
	/**
	 * Left empty when Wi-Fi is connected, which keeps run and getMultipleResultUpdateCheck off the
	 * 460/03 branch and sends empty mcc and mnc query values.
	 */
	private String szMCC = "";
	private String szMNC = "";
	private String szModel = "";
	/**
	 * Resolved once when the class is loaded; getPD only checks whether a file exists at this
	 * path.
	 */
	private static final String PD_TEST_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/go_to_andromeda.test";

	private StubAppConfig.Config mConfig;

	/**
	 * init runs here on the constructing thread, so network type, MCC and MNC reflect the moment
	 * of construction, not the moment run starts.
	 */
	UpdateCheckThread(Context _context, Handler _handler,
			StubAppConfig.Config _config) {
		mContext = _context;
		mConfig = _config;
		mHandler = _handler;
		init();
	}

	private void init() {
		// Without a config, all URL fields and the APK name stay null.
		if (mConfig != null) {
			mCheckServerUrl = mConfig.getCheckSizeAppUrl();
			mDownloadServerUrl = mConfig.getDownloadUrl();
			mCTCServerUrl = mConfig.getCheckCtcUrl();
			mAppApkName = mConfig.getAppName();
			if (mAppApkName != null) {
				mAppApkName += ".apk";
			}
		}
		Log.e(TAG, "UpdateCheckThread : run() ");
		// The first occurrence of the fixed model prefix is removed, so a model made of that
		// prefix followed by ABC is sent as ABC in the deviceId query value.
		szModel = android.os.Build.MODEL;
		if (szModel.contains("SAMSUNG-")) {
			szModel = szModel.replaceFirst("SAMSUNG-", "");
		}
		ConnectivityManager cManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Wi-Fi takes priority over mobile data: when both report connected, MCC and MNC stay
		// empty. With neither connected they also stay empty, and only a log line records it.
		if (wifi != null && wifi.isConnected()) {
			szMCC = "";
			szMNC = "";
		} else if (mobile != null && mobile.isConnected()) {
			szMCC = getMCC();
			szMNC = getMNC();
			Log.e(TAG, " run() : szMCC = " + szMCC + " szMNC = " + szMNC);
		} else {
			Log.e(TAG, "Connection failed");
		}
	}

	/**
	 * Chooses the update check server, then hands the full query URL to doMultipleCheckUpdate;
	 * every later step, including the nested download query, completes on this thread.
	 */
	@Override
	public void run() {
		String server_url = null;
		String MCC_CTC = "460";
		String MNC_CTC = "03";
		boolean isCTC = false;
		// The lookup is attempted only when both the MCC and the MNC read in init equal this pair;
		// on Wi-Fi they are empty, so this branch is skipped.
		if (MCC_CTC.equals(szMCC) && MNC_CTC.equals(szMNC)) {
			Log.e(TAG, "UpdateCheckThread : CTC network ");
			try {
				// A true result means mUpdateUriCTC was built from the lookup response. A false
				// result, or an IOException from opening the lookup URL, falls back to the
				// configured check URL.
				isCTC = getUrlForCTC(mCTCServerUrl);
				if (isCTC) {
					server_url = mUpdateUriCTC;
					Log.e(TAG, "UpdateCheckThread : CTC get URL OK!! ");
				} else
				{
					server_url = mCheckServerUrl;
					Log.e(TAG, "UpdateCheckThread : CTC get URL fail!! ");
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				server_url = mCheckServerUrl;
			}
		} else {
			Log.e(TAG, "UpdateCheckThread : no CTC ");
			server_url = mCheckServerUrl;
		}

		server_url = makeMultipleUpdateCheckURL(server_url);
		doMultipleCheckUpdate(server_url);
	}

	/**
	 * Returns whether multipleCheckUpdate finished. A false result posts a message with what 1 and
	 * no data; this includes a MalformedURLException, such as from a null server URL that string
	 * concatenation turned into text with no protocol.
	 */
	private boolean doMultipleCheckUpdate(String i_serverURL) {
		boolean flagCompleted = false;
		URL url = null;
		try {
			Log.i(TAG, "StubUpdateCheck url : " + i_serverURL);
			url = new URL(i_serverURL);
			flagCompleted = multipleCheckUpdate(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} finally {
			Log.e(TAG, "end StubUpdateCheck : " + flagCompleted);
			if (!flagCompleted) {
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
		return flagCompleted;
	}

	// Create a URL to check the update for each APP
	private String makeMultipleUpdateCheckURL(String i_serverURL) {
		String strUrl = null;

		// With packages a.b and c.d, model ABC, MCC 123, MNC 45, CSC XYZ, SDK 30 and no marker
		// file, this appends ?appId=a.b@0:c.d@0&deviceId=ABC&mcc=123&mnc=45&csc=XYZ&sdkVer=30&pd=0
		// to the server URL; values are appended without URL encoding.
		strUrl = i_serverURL + "?" + "appId=" + makeKidsModeAppIdForUpdateCheck();
		strUrl = strUrl + "&deviceId=" + szModel;
		strUrl = strUrl + "&mcc=" + szMCC;
		strUrl = strUrl + "&mnc=" + szMNC;
		strUrl = strUrl + "&csc=" + getCSC();
		strUrl = strUrl + "&sdkVer=" + String.valueOf(Build.VERSION.SDK_INT);
		strUrl = strUrl + "&pd=" + getPD();

		return strUrl;
	}

	private String makeKidsModeAppIdForUpdateCheck() {
		String i_strUrl = "";
		for (int appCount = 0; appCount < mConfig.getAppCount(); appCount++) {
			if(appCount != 0)
				i_strUrl = i_strUrl + ":";
			i_strUrl = i_strUrl + mConfig.getPackageNameList(appCount);
			i_strUrl = i_strUrl + "@"+0;        // Add version code..
		}
		return i_strUrl;
	}

	private String makeKidsModeAppIdForDownload() {
		String i_strUrl = "";
		for (int appCount = 0; appCount < mConfig.getAppCount(); appCount++) {
			if(appCount != 0)
				i_strUrl = i_strUrl + "@";
			i_strUrl = i_strUrl + mConfig.getPackageNameList(appCount);
		}
		return i_strUrl;
	}

	// Create a URL to download the APK
	private String makeMultipleDownloadURL(String i_downloadURL) {
		// Builds the same query as makeMultipleUpdateCheckURL, but with the download form of appId
		// and an extra encImei value from getIMEI placed before deviceId.
		String strUrl = null;

		strUrl = i_downloadURL + "?" + "appId=" + makeKidsModeAppIdForDownload();
		Log.e(TAG, "makeMultipleDownloadURL() appId: " + strUrl);
		strUrl = strUrl + "&encImei=" + getIMEI();
		strUrl = strUrl + "&deviceId=" + szModel;
		strUrl = strUrl + "&mcc=" + szMCC;
		strUrl = strUrl + "&mnc=" + szMNC;
		strUrl = strUrl + "&csc=" + getCSC();
		strUrl = strUrl + "&sdkVer=" + String.valueOf(Build.VERSION.SDK_INT);
		strUrl = strUrl + "&pd=" + getPD();

		return strUrl;

	}

	private boolean getUrlForCTC(String downloadUri) throws IOException {
		boolean bReturn = false;
		InputStream InStream = null;

		Log.e(TAG, "getUrlForCTC()");

		URL url = new URL(downloadUri);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		if (conn != null) {
			// Both timeouts are 1000 * 120 ms, that is 120 seconds.
			conn.setReadTimeout(1000 * 120);
			conn.setConnectTimeout(1000 * 120);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
		}

		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			try {
				// Failures getting the response code or input stream are only logged here and do
				// not leave the method at this point.
				int response = conn.getResponseCode();
				Log.i(TAG, "response : " + response);
				try {
					InStream = conn.getInputStream();
					myParser.setInput(InStream, null);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int event = myParser.getEventType();
			String name = "";
			String serverUrl = "";

			// Each matched START_TAG advances the parser itself to read the text, and the loop's
			// own next() then reaches the closing tag. When a serverURL element is empty, that
			// inner next() already lands on its END_TAG, the loop steps past it, and no URLs are
			// built.
			while (event != XmlPullParser.END_DOCUMENT) {

				if (event == XmlPullParser.START_TAG) {
					name = myParser.getName();

					if ("serverURL".equals(name)) {
						int next = myParser.next();
						if (next == XmlPullParser.TEXT) {
							serverUrl = myParser.getText();
						}
					}
				}

				// The URLs are rebuilt at every closing serverURL, so the last such element in the
				// document decides them.
				if (event == XmlPullParser.END_TAG) {
					name = myParser.getName();
					if ("serverURL".equals(name)) {
						mUpdateUriCTC = "https://" + serverUrl + "/stub/stubUpdateCheck.as";
						mDownloadUriCTC = "https://" + serverUrl + "/stub/stubDownload.as";
						Log.i(TAG, " mUpdateUri : " + mUpdateUriCTC + ", mDownloadUri :  " + mDownloadUriCTC);
					}
				}
				event = myParser.next();
			}
			bReturn = mUpdateUriCTC != null;
		} catch (XmlPullParserException e) {
			Log.e(TAG, "xml parsing error");
			e.printStackTrace();
			bReturn = false;
		} catch (SocketException e) {
			e.printStackTrace();
			Log.e(TAG, "network is unavailable");
			bReturn = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "server is not response");
			bReturn = false;
		} catch (IOException e) {
			// Reached for any other IOException; SocketException and UnknownHostException are its
			// subclasses, which is why their clauses must come first.
			e.printStackTrace();
			Log.e(TAG, "network error");
			bReturn = false;
		} finally {
			if (InStream != null)
				try {
					InStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing files - " + e.getMessage(), e);
				}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bReturn;
	}

	/**
	 * Streams and parses the update check response. It writes each app's resultCode into
	 * mConfig.updateAvailable at that app's index and, in update mode, clears
	 * needToBeUpdatedAppList where the installed version is current. The download query runs
	 * inside this parse loop, and the finally block reports either the total size or an error
	 * however parsing ended.
	 */
	private boolean multipleCheckUpdate(URL i_url) {
		boolean bReturn = false;
		InputStream InStream = null;
		try {

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();

			InStream = i_url.openStream();
			myParser.setInput(InStream, null);
			int eventType = myParser.getEventType();
			int type = 0;

			String name = "";
			String result = "";
			String id = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = myParser.getName();

					// The id read here applies to the following resultCode and versionCode
					// elements until the closing appInfo tag resets it.
					if ("appId".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							id = myParser.getText();
							Log.i(TAG, "appId : " + id);
						}
					}

					if ("resultCode".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							result = myParser.getText();
							Log.i(TAG, "StubUpdateCheck id : " + id + ", result : " + result
									+ ", integer : " + Integer.parseInt(result.trim()));

							// Record the availability of this app in the config
							if (id != "") {
								// Example: appId a.b followed by resultCode text " 1 " stores 1 at
								// a.b's index, since the text is trimmed before parsing.
								int idx = mConfig.getPackageIndex(id);
								mConfig.updateAvailable.set(idx, Integer.parseInt(result.trim()));
							}
						}
					}

					if ("resultMsg".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							result = myParser.getText();
							Log.i(TAG, "StubUpdateCheck resultMsg : " + result);
						}
					}

					if ("versionCode".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							String code = myParser.getText();

							// versionCode is ignored outside update mode. In update mode, a
							// version message is sent for every versionCode element, whether or
							// not the app needs updating.
							if (mConfig.mIsUpdateMode) {
								int idx = mConfig.getPackageIndex(id);
								boolean toBeUpdated = verifyUpdatePackage(mConfig.getPackageNameList(idx),
										code);

								if (!toBeUpdated) {
									Log.d(TAG, "lastest " + mConfig.getPackageNameList(idx)
											+ " has already installed");
									mConfig.needToBeUpdatedAppList.set(idx, false);
								}

								// Send a "versionCode" to MessageHandler
								sendMessage(VERSION_CODE, code);
								Log.i(TAG, "versionCode : " + code);
							}
						}
					}
				}
				if (eventType == XmlPullParser.END_TAG) {
					name = myParser.getName();
					if ("appInfo".equals(name)) {
						Log.d(TAG, "appInfo, reset id and result");
						id = "";
						result = "";
					}
					// The download query starts here while the check response stream is still
					// open, so mID and the other lists are filled before this method's finally
					// block reads them.
					if ("result".equals(name)) {
						// Skip the download check if one of apps has result code "0" (no new version available)
						if (!mConfig.updateAvailable.contains(Integer.valueOf(0))) {
							Log.d(TAG, "call getResultUpdateCheck()");
							getMultipleResultUpdateCheck();
						} else {
							// indexOf finds the first app with result 0, so only that one is
							// logged.
							Log.d(TAG, "Not available : " + mConfig.getPackageNameList(mConfig.updateAvailable.indexOf(Integer.valueOf(0))));
						}
					}
				}
				eventType = myParser.next();
			}
			bReturn = true;

		} catch (XmlPullParserException e) {
			Log.e(TAG, "xml parsing error");
			e.printStackTrace();

		} catch (SocketException e) {
			e.printStackTrace();
			Log.e(TAG, "network is unavailable");
			// A network failure sends a network error status carrying the current, possibly empty,
			// lists; the finally block below still sends its own message afterwards.
			sendMessage("DOWNLOAD_STATUS", Constants.STATUS_NETWORK_ERROR);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "server is not response");
			// An unreachable host is still reported as completed
			bReturn = true;

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "network error");
			sendMessage("DOWNLOAD_STATUS", Constants.STATUS_NETWORK_ERROR);
		} finally {
			if (InStream != null)
				try {
					InStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing files - " + e.getMessage(), e);
				}
			// Success is judged by comparing the configured app count with the entries collected
			// in mID, so with at least one app configured, any app at result 0 skips the download
			// query and leads to RETURNCODE_ERROR. Example: three apps sized 10.5, 20 and 4 with
			// update flags true, false and true give 14.5, sent as APK_SIZE before the download
			// request status.
			if (mConfig.getAppCount() == mID.size()) {
				double totalSize = 0;
				for (int index = 0; index < mConfig.packageSizeList.size(); index++) {
					if (mConfig.needToBeUpdatedAppList.get(index) == true) {
						totalSize += mConfig.packageSizeList.get(index).doubleValue();
					}
				}
				Log.d(TAG,"all package sizes : " + totalSize);
				mConfig.setTotalSize(totalSize);
				sendMessage("APK_SIZE", totalSize);
				sendMessage("DOWNLOAD_STATUS", Constants.STATUS_REQUEST_DOWNLOAD);
			} else {
				Log.d(TAG, "send RETURNCODE_ERROR");
				Log.d(TAG, "(mConfig.getAppCount() : " + mConfig.getAppCount());
				Log.d(TAG, "mID.size() : " + mID.size());
				sendMessage("RETURNCODE_ERROR", 0);

			}
		}
		return bReturn;
	}

	/**
	 * Picks the download server the way run picks the check server, but based on whether
	 * mDownloadUriCTC is non-empty rather than on a lookup result. The boolean from
	 * checkMultipleDownload is only logged, so the caller learns the outcome through mID and the
	 * config lists.
	 */
	private void getMultipleResultUpdateCheck() {
		Log.e(TAG, "getMultipleResultUpdateCheck()");
		String server_url = null;
		String MCC_CTC = "460";
		String MNC_CTC = "03";

		if (MCC_CTC.equals(szMCC) && MNC_CTC.equals(szMNC)) {
			Log.e(TAG, "checkDownload : CTC network ");
			if (mDownloadUriCTC != null && !mDownloadUriCTC.isEmpty()) {
				server_url = mDownloadUriCTC;
				Log.e(TAG, "checkDownload : server_url = " + server_url);
			} else {
				server_url = mDownloadServerUrl;
				Log.e(TAG, "checkDownload : server_url = " + server_url);
			}
		} else {
			Log.e(TAG, "checkDownload : no CTC");
			server_url = mDownloadServerUrl;
		}
		server_url = makeMultipleDownloadURL(server_url);

		boolean flagCompleted = false;
		URL url = null;
		try {
			url = new URL(server_url);

			flagCompleted = checkMultipleDownload(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} finally {
			Log.e(TAG, "end StubDownload : " + flagCompleted);
		}
	}

	/**
	 * Requests download information and parses one appInfo per app, reading id, resultCode,
	 * downloadURI, contentSize and signature text. Each closing contentSize tag commits the
	 * current values to the three parallel lists and stores the size in mConfig.packageSizeList,
	 * so an app's other fields count only if they appear before its contentSize closes.
	 */
	private boolean checkMultipleDownload(URL i_url) {
		boolean bReturn = false;
		InputStream InStream = null;
		HttpURLConnection conn = null;

		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			conn = (HttpURLConnection) i_url.openConnection();
			if (conn != null) {
				// The 120-second timeouts apply only when this property equals 46003, the 460 and
				// 03 pair joined; otherwise the connection keeps its default timeouts.
				String simOperator = SystemProperties.get("gsm.operator.numeric", "");
				if ("46003".equals(simOperator)) {
					conn.setReadTimeout(1000 * 120);
					conn.setConnectTimeout(1000 * 120);
				}
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
			}
			try {
				int response = conn.getResponseCode();
				Log.d(TAG, "response : " + response);
				try {
					InStream = conn.getInputStream();
					myParser.setInput(InStream, null);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int eventType = myParser.getEventType();
			int type = 0;

			String name = "";
			String result = "";
			String id = "";
			String downloadUri = "";
			String contentSize = "";
			String signature = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = myParser.getName();
					if ("appId".equals(name)) {
						type = myParser.next();

						if (type == XmlPullParser.TEXT) {
							id = myParser.getText();
							Log.d(TAG, "appId : " + id);
						}
					}

					if ("resultCode".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							result = myParser.getText();
							Log.d(TAG, "resultCode : " + result);
						}
					}

					if ("downloadURI".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							downloadUri = myParser.getText();
							Log.d(TAG, "downloadURI : " + downloadUri);
						}
					}

					if ("contentSize".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							contentSize = myParser.getText();
							Log.d(TAG, "contentSize : " + contentSize);
						}
					}

					if ("signature".equals(name)) {
						type = myParser.next();
						if (type == XmlPullParser.TEXT) {
							signature = myParser.getText();
							Log.d(TAG, "appId : " + id + " get a signature");
							Log.d(TAG, "signature : " + signature);
						}
						// Five specific package ids each route their signature to a dedicated
						// config setter; any other id, including an empty one, goes to
						// setSignature.
						if ("com.sec.android.app.kidsapps".equals(id)) {
							mConfig.setStoreSignature(signature);
						} else if ("com.bluepin.kidsworldkrinkidsmode".equals(id)) {
							mConfig.setWorldSignature(signature);
						} else if ("com.samsung.kidstimemode".equals(id)) {
							mConfig.setTimeSignature(signature);
						} else if ("bluepin_app.cont.lego".equals(id)) {
							mConfig.setLegoSignature(signature);
						} else if ("org.pbskids.video.kidscontrol".equals(id)) {
							mConfig.setPbsSignature(signature);
						} else {
							mConfig.setSignature(signature);
						}
					}
				}

				if (eventType == XmlPullParser.END_TAG) {
					name = myParser.getName();
					// An empty contentSize element never reaches this point, because its START_TAG
					// handler already consumed the END_TAG, so that app adds no entry to mID.
					// Example: the text "12.5 " is trimmed and stored as 12.5.
					if ("contentSize".equals(name)) {
						mID.add(id);
						mResult.add(result);
						mDownloadUri.add(downloadUri);

						mConfig.packageSizeList.set(
								mConfig.getPackageIndex(id),
								Double.parseDouble(contentSize.trim()));

						Log.d(TAG, "mID : " + id);
						Log.d(TAG, "mResult : " + result);
						Log.d(TAG, "contentSize" + Double.parseDouble(contentSize.trim()));

					}

					// Clearing these per app stops one app's values from carrying into the next
					// app's contentSize commit.
					if ("appInfo".equals(name)) {
						id = "";
						result = "";
						downloadUri = "";
						contentSize = "";
					}
				}
				eventType = myParser.next();
			}
			bReturn = true;

		} catch (XmlPullParserException e) {
			Log.e(TAG, "xml parsing error");
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
			Log.e(TAG, "network is unavailable");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "server is not response");
			// An unreachable host is still reported as completed
			bReturn = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "network error");
		} finally {
			if (InStream != null)
				try {
					InStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing files - " + e.getMessage(), e);
				}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bReturn;
	}



	// Update mode, Verify the installed package is the lastest or not
	public boolean verifyUpdatePackage(String packageName, String version) {
		// Returns false only when the package is installed with a versionCode at or above the
		// server's. Installed 7 against server "5" or "7" gives false, installed 5 against "7"
		// gives true, and a package that is not installed gives true.
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			Log.d(TAG, packageName + ", installed package versionCode : "
					+ packageInfo.versionCode
					+ ", package versionCode in server : " + version);

			if (packageInfo.versionCode >= Integer.parseInt(version)) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Package not found : " + packageName);
		}
		Log.d(TAG, packageName + ", need to be updated");

		return true;
	}

	/**
	 * Only sets the flag; the thread keeps running.
	 */
	public void cancel() {
		mFlagCancel = true;

	}

	/**
	 * Builds a what 0 message whose Bundle names the command under MESSAGE_CMD and stores the
	 * value under a key equal to the command; DOWNLOAD_STATUS also attaches the id, result and URI
	 * lists. Commands other than the three handled ones carry only MESSAGE_CMD.
	 */
	private void sendMessage(String MESSAGE_CMD, int value) {

		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		Bundle b = new Bundle();

		b.putString("MESSAGE_CMD", MESSAGE_CMD);

		if (MESSAGE_CMD.equals("DOWNLOAD_STATUS")) {
			b.putInt("DOWNLOAD_STATUS", value);
			b.putStringArrayList(MESSAGE_ID, mID);
			b.putStringArrayList(MESSAGE_RESULT, mResult);
			b.putStringArrayList(MESSAGE_DATA_URI, mDownloadUri);
		} else if (MESSAGE_CMD.equals("DOWNLOA_RATIO")) {
			b.putInt("DOWNLOA_RATIO", value);
		} else if (MESSAGE_CMD.equals("RETURNCODE_ERROR")) {
			b.putInt("RETURNCODE_ERROR", value);
		}

		msg.setData(b);
		if (!mFlagCancel) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Only APK_SIZE gets its value attached; any other command arrives with just MESSAGE_CMD.
	 */
	private void sendMessage(String MESSAGE_CMD, double value) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		Bundle b = new Bundle();
		b.putString("MESSAGE_CMD", MESSAGE_CMD);
		if (MESSAGE_CMD.equals("APK_SIZE")) {
			b.putDouble("APK_SIZE", value);
		}

		msg.setData(b);
		if (!mFlagCancel) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Only the VERSION_CODE command carries its string, stored under the same VERSION_CODE key.
	 */
	private void sendMessage(String MESSAGE_CMD, String value) {
		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		Bundle b = new Bundle();
		b.putString("MESSAGE_CMD", MESSAGE_CMD);
		if (MESSAGE_CMD.equals(VERSION_CODE)) {
			b.putString(VERSION_CODE, value);
		}

		msg.setData(b);
		if (!mFlagCancel) {
			mHandler.sendMessage(msg);
		}
	}

	// Get a MCC(Mobile Country Code)
	private String getMCC() {
		// Takes the first three characters of the SIM operator string, so 12345 gives 123; a
		// shorter or missing value gives an empty string.
		String tmpMcc = "";
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			String simOperator = telMgr.getSimOperator();
			if (simOperator != null) {
				if (simOperator.length() >= 3) {
					tmpMcc = simOperator.substring(0, 3);
				}
			}
		}
		return tmpMcc;
	}

	// Get a MNC(Mobile Network Code)
	private String getMNC() {
		// Takes everything after the first three characters, so 12345 gives 45 and 123456 gives
		// 456; three characters or fewer leave the default 00.
		String tmpMnc = "00";
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			String simOperator = telMgr.getSimOperator();
			if (simOperator != null) {
				if (simOperator.length() > 3) {
					tmpMnc = simOperator.substring(3);
				}
			}
		}
		return tmpMnc;
	}

	/**
	 * Returns the first three characters read from CSC_PATH, or an empty string when the file is
	 * missing, unreadable or read as FAIL.
	 */
	private String getCSC() {
		String ret = "";
		String str;
		if (isCSCExistFile()) {
			str = getCSCVersion();
			if (str == null) {
				Log.e(TAG, "getCSC::getCSCVersion::value is null");
			} else if (str.equalsIgnoreCase("FAIL")) {
				Log.e(TAG, "getCSC::getCSCVersion::Fail to read CSC Version");
			} else {
				ret = str.substring(0, 3);
			}
		}
		return ret;
	}

	/**
	 * Makes one read of at most 20 bytes. A regular file that yields data gives a String built
	 * from the whole 20-byte buffer, an empty file gives FAIL, and a path that is not a regular
	 * file, or an I/O error, gives null.
	 */
	private String getCSCVersion() {
		InputStream is = null;
		String version = null;
		byte[] buffer = new byte[20];
		int size = 0;

		File f = new File(CSC_PATH);
		if (f.isFile()) {
			try {
				try {
					is = new FileInputStream(f);
					size = is.read(buffer);
					if (size > 0) {
						version = new String(buffer);
					} else {
						version = "FAIL";
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return version;
		}
		return version;
	}

	/**
	 * Only checks existence; getCSCVersion separately requires a regular file.
	 */
	private boolean isCSCExistFile() {
		boolean exist = false;
		File CSC_File = new File(CSC_PATH);
		try {
			exist = CSC_File.exists();
			if (!exist) {
				Log.e(TAG, "CSC is not exist");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}

	/**
	 * MD5-hashes the device id bytes and writes each digest byte as two lowercase hex digits. It
	 * then Base64-encodes that text and trims the trailing line break that Base64.DEFAULT adds.
	 * The 16-byte digest gives 32 hex characters and so 44 Base64 characters.
	 */
	private String getIMEI() {
		String result = "";
		String id = null;

		StringBuffer buffer = new StringBuffer();

		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// A null device id is replaced by the fixed 15-character value, so a hash is still
		// produced.
		id = telMgr.getDeviceId();
		if (id == null) {
			id = "000000000000000"; // IMEI length = 15
		}

		if (telMgr != null) {
			byte[] digest = null;
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				digest = md5.digest(id.getBytes());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			// Hex-encode the MD5 digest
			for (int i = 0; i < digest.length; i++) {
				// Masking keeps sign extension out: a byte of -1 has both nibbles 15 and becomes
				// ff, while 0x0a becomes 0a because a high nibble of 0 is still written as 0.
				buffer.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
				buffer.append(Integer.toString((digest[i] & 0x0f) >> 0, 16));
			}
		}

		byte[] bytes = buffer.toString().getBytes();
		String strIMEI = Base64.encodeToString(bytes, Base64.DEFAULT);

		result = strIMEI.trim();

		return result;
	}

	/**
	 * Returns 1 when the marker file at PD_TEST_PATH exists and 0 otherwise, including when the
	 * check throws.
	 */
	private String getPD() {
		String value = "0";
		File PD_File = new File(PD_TEST_PATH);

		try {
			if (PD_File.exists()) {
				value = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
