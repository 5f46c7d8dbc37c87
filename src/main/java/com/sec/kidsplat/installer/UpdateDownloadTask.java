/*
 * Downloads a configured list of app packages over HTTP, resuming partial files, and then installs
 * them one at a time before restoring the home launcher. The constructor prepares one HFileUtil
 * per app, drops oversized cached files and records the current default home activity.
 * doInBackground downloads each app in order, storing per-app success in mRequestInstallation and
 * reporting progress through Handler messages. onPostExecute installs the first app, and each
 * packageInstalled callback installs the next one, driven by the static mCurrentIndex. When
 * isInstallComplete holds, the saved launcher is made the preferred home again and an
 * all-completed status is sent.
 */
package com.sec.kidsplat.installer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Background download task whose installer callbacks chain the installs; per-app state lives in
 * parallel arrays and lists indexed by app position in the config.
 */
public class UpdateDownloadTask extends AsyncTask<String, String, String> implements OnInstalledPackaged {

    private static final String TAG = "UpdateDownloadTask";
    private String MESSAGE_ID = "id of the message";
    private String MESSAGE_RESULT = "result of the message";
    private String MESSAGE_DATA_URI = "uri of the message";
    private Handler _Handler = new Handler();
    private Handler mHandler;
    /**
     * When true, the first existing partial file found is deleted and downloaded from scratch
     * instead of resumed; it is cleared after that single use.
     */
    private boolean mStartFromFirst = false;
    /**
     * Set by cancel() and polled between apps in doInBackground and between read chunks in the
     * download loops.
     */
    private boolean mFlagCancel = false;
    private Context mContext;
    private StubAppConfig.Config mConfig;
    /**
     * Static, so it is shared by every instance; it becomes false once a Range request is made and
     * nothing here sets it back.
     */
    private static boolean mFirstDownload = true;
    /**
     * Static per-app install outcome, reset by the constructor and written by packageInstalled at
     * mCurrentIndex.
     */
    private static int[] mInstallResult;
    /**
     * Expected byte total of all apps, the divisor for every progress percentage.
     */
    private double mTotalSize;
    /**
     * Bytes counted so far across all apps, including bytes already on disk and skipped complete
     * files.
     */
    private double mDownloadSize;

    /**
     * One file helper per app, in the same order as the config's app list.
     */
    private ArrayList<HFileUtil> _HFileUtil = new ArrayList<HFileUtil>();
    private ArrayList<String> mID = new ArrayList<String>();
    private ArrayList<String> mDownloadUri = new ArrayList<String>();
    private ArrayList<String> mResult = new ArrayList<String>();
    /**
     * Static per-app flag: holds the download result, and installApk clears it so each app is
     * handed to the installer at most once.
     */
    private static boolean[] mRequestInstallation;
    /**
     * Home activity found at construction; stays null if none is resolved, and then the fixed
     * component below is used instead.
     */
    private ComponentName mCurrentLauncher = null;
    private static final ComponentName normalMode = new ComponentName("com.sec.android.app.launcher",   
            "com.android.launcher2.Launcher");
    /**
     * Static index of the app whose install is in progress; packageInstalled reads it to know
     * which result to record.
     */
    private static int mCurrentIndex = 0;

    /**
     * Arrays are sized from getAppCount(), so the passed lists must have at least that many
     * entries, or later get(i) calls throw IndexOutOfBoundsException.
     */
    UpdateDownloadTask(Context context, Handler handler, ArrayList<String> mDataID, ArrayList<String> mDataResult, ArrayList<String> mDataUri, Boolean startFromFirst, StubAppConfig.Config config, double totalSize) {
        Log.d(TAG, "UpdateDownloadTask()");
        mContext = context;
        mConfig = config;
        mTotalSize = totalSize;
        mDownloadSize = 0;
        mCurrentIndex = 0;

        mRequestInstallation = new boolean[mConfig.getAppCount()];
        mInstallResult = new int[mConfig.getAppCount()];

        for (int i = 0; i < mConfig.getAppCount(); i++) {
            mRequestInstallation[i] = true; // default value
            mInstallResult[i] = Constants.INSTALL_RESULT_NOT_CHECKED; // default value
            _HFileUtil.add(new HFileUtil(context, mConfig.getAppNameList(i)));
            // Each helper is prepared before deleteDifferentSizeFile reads its length.
            _HFileUtil.get(i).prepare();
        }

        // Runs before the lists are stored, since it only needs the config sizes and the file
        // helpers.
        deleteDifferentSizeFile();
        mHandler = handler;
        mID = mDataID;
        mDownloadUri = mDataUri;
        mResult = mDataResult;
        mStartFromFirst = startFromFirst;
        saveCurrentLauncherComponent();
    }

    /**
     * Only sets a flag; the running download stops at its next read chunk, and doInBackground
     * stops before the next app.
     */
    public void cancel() {
        mFlagCancel = true;
    }

    /**
     * Every message uses what 0 and names its kind under MESSAGE_CMD; only DOWNLOAD_STATUS
     * messages also carry the three lists, so the receiver can see ids, results and URIs.
     */
    private void sendMessage(String cmd, int arg) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putString("MESSAGE_CMD", cmd);
            if (cmd.equals("DOWNLOAD_STATUS")) {
                b.putInt("DOWNLOAD_STATUS", arg);
                b.putStringArrayList(MESSAGE_ID, mID);
                b.putStringArrayList(MESSAGE_RESULT, mResult);
                b.putStringArrayList(MESSAGE_DATA_URI, mDownloadUri);
            } else if (cmd.equals("DOWNLOA_RATIO") ){
                b.putInt("DOWNLOA_RATIO", arg);
            } else if (cmd.equals("RETURNCODE_ERROR")) {
                b.putInt("RETURNCODE_ERROR", arg);
            }
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Requires mID to list the config's package names in the same order; any mismatch at position
     * i fails the check, and every download is refused.
     */
    private boolean checkPackageNameList() {
        for (int i = 0; i < mConfig.getAppCount(); i++) {
            if (!(mConfig.getPackageNameList(i).equals(mID.get(i)))) {
                Log.d(TAG, "checkPackageNameList fail, mConfig.getPackageNameList(i) : " + mConfig.getPackageNameList(i) + ", mID.get(i) : " + mID.get(i));
                return false;
            }
        }
        return true;
    }

    /**
     * A cached file is deleted only when it is longer than the expected size; shorter files are
     * kept so their download can resume, and equal ones are skipped later as complete.
     */
    private void deleteDifferentSizeFile() {
        Log.d(TAG, "deleteDifferentSizeFile");
        for(int i = 0; i < mConfig.getAppCount(); i++) {
            if(mConfig.packageSizeList.get(i) < _HFileUtil.get(i).length()) {
                _HFileUtil.get(i).delete();
            } else {
                Log.d(TAG, "server and local file size is same : " + _HFileUtil.get(i).getFileName());
            }
        }
    }

    /**
     * In update mode, only apps flagged in needToBeUpdatedAppList must have succeeded; otherwise
     * every app must. Example: flags [true, false] with results [success, not checked] gives true
     * in update mode.
     */
    private boolean isInstallComplete() {
        for (int i = 0; i < mInstallResult.length; i++) {
            if (mConfig.mIsUpdateMode)
            {
                if (mInstallResult[i] != Constants.INSTALL_RESULT_SUCCESSED) {
                    if (mConfig.needToBeUpdatedAppList.get(i))
                        return false;
                }
            } else {
                if (mInstallResult[i] != Constants.INSTALL_RESULT_SUCCESSED) {
                    return false;
                }
            }
        }

        Log.d(TAG, "isInstallComplete returns true");
        return true;
    }

    /**
     * Launcher restoration is done before the final status message is sent.
     */
    private void completeKidsPlatformInstall() {
        Log.d(TAG, "completeKidsPlatformInstall()");
        setCurrentLauncher();
        Log.d(TAG, "completeKidsPlatformInstall() : STATUS_DOWNLOADED_ALL_COMPLETED");
        sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOADED_ALL_COMPLETED);
    }

    /**
     * getHomeActivities is not in every PackageManager; where it is absent, the NoSuchMethodError
     * is caught and mCurrentLauncher stays null.
     */
    public void saveCurrentLauncherComponent() {
        try {
            PackageManager pm = mContext.getPackageManager();
            
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeApps = 
                                    pm.queryIntentActivities(homeIntent,
                                            PackageManager.GET_ACTIVITIES);
            
            ComponentName currentDefaultHome 
            = pm.getHomeActivities(homeApps);
            
            Log.d(TAG, "currentDefaultHome : " + currentDefaultHome);
            
            if (currentDefaultHome != null) {
                mCurrentLauncher = currentDefaultHome;
            }
            
        } catch (NoSuchMethodError e) {
            Log.e("TAG", "NoSuchMethodException " + e);
        } 
    }

    /**
     * Falls back to the fixed component when no home was recorded at construction.
     */
    public void setCurrentLauncher() {
        if (mCurrentLauncher != null) {
            setPreferredActivity(mCurrentLauncher);
        } else {
            setPreferredActivity(normalMode);
        }
    }
    
    /**
     * Makes newHomeMode's package the preferred HOME handler: preferences of the enabled user home
     * apps are cleared, then one preferred activity is added covering all of them.
     */
    void setPreferredActivity(ComponentName newHomeMode){
        
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> rList = 
            pm.queryIntentActivities(intent, 
                    PackageManager.MATCH_DEFAULT_ONLY 
                    | PackageManager.GET_RESOLVED_FILTER
                    );
        
        ComponentName defaultHomeComp = null;
        int defaultHomeMatch = 0;
        ArrayList<ComponentName> prefActList = new ArrayList<ComponentName>();
        
        String defaultHome = newHomeMode.getPackageName();
        // The filter adds CATEGORY_DEFAULT to match the home intent that addPreferredActivity will
        // be keyed on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Log.d(TAG, "setPreferredActivity :: defaultHome:" + defaultHome);
        
        // Collect enabled HOME apps with priority 0 or lower
        for (ResolveInfo r : rList) {
            try{
                if (r.priority <= 0
                        && r.activityInfo.applicationInfo.enabled) {
                    
                    // A HOME resolve info with priority 0 or lower (-999~0)
                    // is a user HOME.
                    ComponentName comp 
                    = new ComponentName(r.activityInfo.packageName, 
                            r.activityInfo.name);

                    prefActList.add(comp);

                    // Clears preferences for every collected home package, the target included, so
                    // no earlier default survives.
                    pm.clearPackagePreferredActivities(comp.getPackageName());
                    
                    
                    // A substring match, so a target package "a.b" also matches "a.b.x"; the last
                    // matching entry wins.
                    if (r.activityInfo.packageName.contains(defaultHome)) {
                        
                        defaultHomeComp = comp;
                        defaultHomeMatch = r.match;
                                                
                        Log.d(TAG, "ReolveInfo : - defaultHome"
                                + r.activityInfo.packageName);
                        continue;
                    }

                    pm.clearPackagePreferredActivities(
                            r.activityInfo.packageName);
                    Log.d(TAG, "ReolveInfo : - cleared"
                            + r.activityInfo.packageName);
                }
            }catch(SecurityException e){
                // A SecurityException skips only this entry; the loop goes on with the rest.
                e.printStackTrace();
            }
        }
        
        // If no enabled home app matched the target, nothing is added and the cleared preferences
        // leave no default.
        if (defaultHomeComp != null) {
            
        // addPreferredActivity takes the whole set of candidate homes as an array, with the chosen
        // one given separately.
        ComponentName[] prefActArray = new ComponentName[prefActList.size()];
            for(int j = 0; j < prefActList.size(); j++){
                prefActArray[j] = prefActList.get(j);
            }
        
            try{
                pm.addPreferredActivity(filter, defaultHomeMatch, 
                        prefActArray, 
                        defaultHomeComp);
            }catch(SecurityException e){
                Log.i(TAG, "security exception", e);
            }
        }
    }

    /**
     * Returns true when the app is skipped in update mode or its bytes are fully read, and false
     * on refusal, cancellation or an IOException.
     */
    private boolean downloadApk(int index) {
        if(mConfig.mIsUpdateMode)
        {
            if(!mConfig.needToBeUpdatedAppList.get(index)) {
                Log.d(TAG, "downloadApk() : skip download " + mID.get(index) + " because lastest version has already installed");
                return true;
            }
        }
        Log.d(TAG, "downloadApk(), index : " + index + ", package name : " + mID.get(index) + ", resultCode : "+ mResult.get(index));
        Log.d(TAG, "URI :  " + mDownloadUri.get(index));
        File file;
        InputStream InStream = null;
        FileOutputStream Fout = null;
        HttpURLConnection conn = null;
        double sizeTotal;
        long sizeDownload;
        int response = 0;

        // Index 0 starts a fresh pass, so the running byte count restarts there.
        if (index == 0)
            mDownloadSize = 0;

        // Downloads only when package names line up, the server result for this app is "1" and its
        // URI is not empty.
        if (checkPackageNameList() && (mResult.get(index).equals("1") && !mDownloadUri.get(index).equals("")))
        {
            file = _HFileUtil.get(index).getFile();

            try {
                sizeDownload = file.length();
                // Bytes already on disk count toward progress, so a resumed download does not
                // start back at a low percentage.
                mDownloadSize += sizeDownload;

                URL url = new URL(mDownloadUri.get(index));
    
                conn = (HttpURLConnection) url.openConnection();
    
                // get the saved download file.
                if(file.exists()) {
                    if (mStartFromFirst) {
                        // The helper is asked for the file again after deletion so later steps see
                        // the fresh state.
                        file.delete();
                        file = _HFileUtil.get(index).getFile();
                        mStartFromFirst = false;
                    } else {
                        // Resumes from the current length; a 300-byte partial file requests
                        // "bytes=300-".
                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                        mFirstDownload = false;
                    }
                }
                if (conn != null) {
                    // Connect and read timeouts are 15 seconds here.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Sends the request and reads the status code, which is logged.
                    response= conn.getResponseCode();
                    Log.d(TAG, "response : " + response);
                    // For HTTP error statuses, getInputStream throws an IOException, which ends in
                    // the DOWNLOAD_FAIL branch.
                    InStream = conn.getInputStream();
                    if (mFirstDownload) {
                        sizeTotal = conn.getContentLength();
                        Log.d(TAG, "1st sizeTotal : " + sizeTotal);
                    } else {
                        sizeTotal = conn.getContentLength() + sizeDownload;
                        Log.d(TAG, "sizeTotal : "+sizeTotal+" sizeDownload : "+sizeDownload);
                    }
                }

                // Append mode makes new bytes follow the partial data already saved under the same
                // file name.
                Fout = mContext.openFileOutput(_HFileUtil.get(index).getFileName(), Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
    
                byte[] buffer = new byte[1024];
                int len1 = 0;
    
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOADING);
                // read returns -1 at end of stream, which ends the loop; the buffer holds 1024
                // bytes per chunk.
                while ((len1 = InStream.read(buffer)) > 0) {
                    // Returning mid-download keeps the partial file for a later resume; the
                    // finally block still closes the streams.
                    if (mFlagCancel) {
                        Log.d(TAG, "CANCELLED(mFlagCancel)");
                        return false;
                    } else if(isCancelled()) {
                        return false;
                    }
                    Fout.write(buffer, 0, len1);
                    sizeDownload += len1;
                    mDownloadSize += len1;
                    // Percentage of all apps: 500,000 bytes counted of a 2,000,000 total sends 25.
                    sendMessage("DOWNLOA_RATIO", (int) (mDownloadSize * 100 / mTotalSize));
                }
                Log.d(TAG, "Download complete, index : " + index);
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOADED);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Download fail - " + e.getMessage(), e);
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOAD_FAIL);
                return false;
            } finally {
                try {
                    if (Fout != null)
                        Fout.close();
                    if (InStream != null)
                        InStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing files - " + e.getMessage(), e);
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            Log.e(TAG, "Download condition is fail");
            return false;
        }
    }
    
    /**
     * Same flow as downloadApk, but it bypasses any system proxy, uses 120-second timeouts and
     * skips the read loop if no stream was obtained.
     */
    private boolean downloadApkNoProxy(int index) {
        if(mConfig.mIsUpdateMode)
        {
            if(!mConfig.needToBeUpdatedAppList.get(index)) {
                Log.d(TAG, "downloadApkNoProxy() : skip download " + index + " because lastest version has already installed");
                return true;
            }
        }
        Log.d(TAG, "downloadApkNoProxy(), index : " + index + ", resultCode : "+ mResult.get(index));
        File file = null;
        InputStream InStream = null;
        FileOutputStream Fout = null;
        HttpURLConnection conn = null;
        double sizeTotal;
        long sizeDownload;
        int response = 0;

        if (index == 0)
            mDownloadSize = 0;

        if (checkPackageNameList() && (mResult.get(index).equals("1") && !mDownloadUri.get(index).equals("")))
        {
            try {
                file = _HFileUtil.get(index).getFile();
                sizeDownload = file.length();
                mDownloadSize += sizeDownload;

                URL url = new URL(mDownloadUri.get(index));
    
                // Proxy.NO_PROXY makes the connection go direct even when a proxy is set.
                conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                Log.d(TAG, "HttpURLConnection() : no proxy set");
    
                // get the saved download file.
                if(file.exists()) {
                    if (mStartFromFirst) {
                        file.delete();
                        file = _HFileUtil.get(index).getFile();
                        mStartFromFirst = false;
                    } else {
                        // Resumes from the current file length, as in downloadApk.
                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                        Log.d(TAG, "file length() : "+ file.length());
                        mFirstDownload = false;
                    }
                }
                if (conn != null) {
                    conn.setReadTimeout(120000);
                    conn.setConnectTimeout(120000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    response= conn.getResponseCode();
                    Log.e(TAG, "response : " + response);
                    InStream = conn.getInputStream();
                    if (mFirstDownload) {
                        sizeTotal = conn.getContentLength();
                        Log.e(TAG, "1st sizeTotal : " + sizeTotal);
                    } else {
                        sizeTotal = conn.getContentLength() + sizeDownload;
                        Log.e(TAG, "sizeTotal : "+sizeTotal+" sizeDownload : "+sizeDownload);
                    }
                }

                Fout = mContext.openFileOutput(_HFileUtil.get(index).getFileName(), Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
    
                byte[] buffer = new byte[1024];
                int len1 = 0;
    
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOADING);
                // A null stream leaves the file unchanged, yet the app is still reported as
                // downloaded.
                if (InStream != null) {
                    while ((len1 = InStream.read(buffer)) > 0) {
                        if (mFlagCancel) {
                            return false;
                        } else if(isCancelled()) {
                            return false;
                        }
                        Fout.write(buffer, 0, len1);
                        sizeDownload += len1;
                        mDownloadSize += len1;
                        sendMessage("DOWNLOA_RATIO", (int) (mDownloadSize * 100 / mTotalSize));
                    }
                }
                Log.e(TAG, "downloadApkNoProxy complete, index : " + index);
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOADED);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Download fail - " + e.getMessage(), e);
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_DOWNLOAD_FAIL);
                return false;
            } finally {
                try {
                    if (Fout != null)
                        Fout.close();
                    if (InStream != null)
                        InStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing files - " + e.getMessage(), e);
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            Log.e(TAG, "downloadApkNoProxy condition is fail");
            return false;
        }
    }

    /**
     * Returns true once the install request has been issued or was already issued; the real
     * outcome arrives later in packageInstalled.
     */
    private boolean installApk(int index) {
        Log.d(TAG, "installApk(" + index + ") : " + _HFileUtil.get(index).getAbsolutePath());
        File folder = new File(_HFileUtil.get(index).getAbsolutePath());
        boolean bIsSuccess = false;

        sendMessage("DOWNLOAD_STATUS", Constants.STATUS_INSTALLING);

        // A missing file reports INSTALL_FAIL without trying the signature check.
        if(!folder.exists()){
            sendMessage("DOWNLOAD_STATUS", Constants.STATUS_INSTALL_FAIL);
            return bIsSuccess;
        } else {
            try {
                // The APK must match at least one configured signature; a mismatch or read error
                // reports SIGNATURE_FAIL and nothing is installed.
                if (!(checkApkSignature(folder))) {
                    Log.d(TAG, folder.getName() + " :: checkSignature fail");
                    sendMessage("DOWNLOAD_STATUS", Constants.STATUS_SIGNATURE_FAIL);
                    return bIsSuccess;
                } else {
                    Log.d(TAG, folder.getName() + " :: checkSignature " + " success");
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.d(TAG, folder.getName() + " :: checkSignature fail");
                sendMessage("DOWNLOAD_STATUS", Constants.STATUS_SIGNATURE_FAIL);
                return bIsSuccess;
            }
    
            try {
                ApplicationManager mgr = new ApplicationManager(mContext);
                // This task receives the install callback, which drives the next install.
                mgr.setOnInstalledPackaged(this);
                // Set before installPackage, since packageInstalled records its result at this
                // index.
                mCurrentIndex = index;
                try {
                    // Clearing the flag first keeps a repeated call for the same index from
                    // starting a second install.
                    if (mRequestInstallation[index]) {
                        mRequestInstallation[index] = false;
                        Log.d("temp", _HFileUtil.get(index).getAbsolutePath());
                        mgr.installPackage(_HFileUtil.get(index).getAbsolutePath());
                    }
                } catch (IllegalArgumentException e) {
                    // Reflection failures from installPackage are only logged, and bSuccess is
                    // still set true below.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                bIsSuccess = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return bIsSuccess;
        }
    }

    /**
     * Walks the apps in order and always returns null; onPostExecute reads mRequestInstallation,
     * not the result.
     */
    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "doInBackground()");
        String result = null;
        for(int i = 0; i < mConfig.getAppCount(); i++) {
            // Cancellation is checked before each app, so apps after the cancel point keep their
            // default flag.
            if(mFlagCancel) {
                Log.d(TAG, "download is canceled()");
                break;
            }
            // A file whose length equals the expected size counts as done; its flag stays at its
            // default true and its size goes into progress.
            if(mConfig.packageSizeList.get(i) == _HFileUtil.get(i).length()) {
                Log.d(TAG, "skip download because it has already downloaded : " + _HFileUtil.get(i).getFileName());
                mDownloadSize += mConfig.packageSizeList.get(i);
                sendMessage("DOWNLOA_RATIO", (int) (mDownloadSize * 100 / mTotalSize));
            } else {
                // The no-proxy downloader is chosen only when this system property equals the
                // literal compared here; otherwise, including when the property is unset,
                // downloadApk is used.
                if ("46003".equals(SystemProperties.get("gsm.operator.numeric", ""))) {
                    //CHINA case
                    mRequestInstallation[i] = downloadApkNoProxy(i);
                } else {
                    mRequestInstallation[i] = downloadApk(i);
                }
                Log.e(TAG, "mRequestInstallation[" + i + "] : " + mRequestInstallation[i]);
                // Restart-from-scratch applies at most to the first app actually downloaded.
                mStartFromFirst = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The install chain starts only if the task was not cancelled and the first app's flag is
        // still true.
        if (!isCancelled() && mRequestInstallation[0]) {
            // Posted to the handler created with this task, so installs start on that thread's
            // looper.
            _Handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConfig.mIsUpdateMode) {
                        // Starts at the first app flagged for update; if none is flagged, it falls
                        // back to index 0.
                        int startIndex = 0;
                        for (int i = 0; i < mConfig.getAppCount(); i++) {
                            if (mConfig.needToBeUpdatedAppList.get(i)) {
                                startIndex = i;
                                break;
                            }
                        }
                        if (installApk(startIndex)) {
                            Log.d(TAG, mConfig.getAppNameList(startIndex) + " install is successed");
                        } else {
                            Log.d(TAG, mConfig.getAppNameList(startIndex) + " install is failed");
                        }
                    } else {
                        if (installApk(0)) {
                            Log.d(TAG, mConfig.getAppNameList(0) + " install is successed");
                        } else {
                            Log.d(TAG, mConfig.getAppNameList(0) + " install is failed");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void packageInstalled(String pkgname, int returncode) {
        Log.d(TAG, pkgname + " returnCode " + Integer.toString(returncode));

        // A failed install records the failure, deletes the file and reports the code; no later
        // app is installed.
        if (returncode != PackageManager.INSTALL_SUCCEEDED) {
            mInstallResult[mCurrentIndex] = Constants.INSTALL_RESULT_FAILED;
            _HFileUtil.get(mCurrentIndex).delete();
            sendMessage("RETURNCODE_ERROR", returncode);
        } else {
            mInstallResult[mCurrentIndex] = Constants.INSTALL_RESULT_SUCCESSED;
            // The downloaded file is deleted after either outcome.
            _HFileUtil.get(mCurrentIndex ).delete();
            // Checked before advancing, so the last needed success triggers launcher restoration
            // and the final status.
            if (isInstallComplete()) {
                completeKidsPlatformInstall();
            } else if (mCurrentIndex < mConfig.getAppCount() - 1) {
                mCurrentIndex++;
                if (mConfig.mIsUpdateMode)
                {
                // Skips unflagged apps. Example: count 4, flags [T, F, F, T], index 0 done: the
                // increment gives 1, and the scan picks 3.
                for (int i = mCurrentIndex; i < mConfig.getAppCount(); i++) {
                    if (mConfig.needToBeUpdatedAppList.get(i)) {
                        mCurrentIndex = i;
                        break;
                    }
                }
                }
                if (installApk(mCurrentIndex)) {
                    Log.d(TAG, mConfig.getAppNameList(mCurrentIndex) + " install is successed");
                } else {
                    Log.d(TAG, mConfig.getAppNameList(mCurrentIndex) + " install is failed");
                }
            }
        }
    }

    /**
     * The six validate calls are short-circuited, so checking stops at the first signature that
     * matches.
     */
    private boolean checkApkSignature(File f) throws IOException{
        SigChecker c = new SigChecker(mContext);
        Log.d(TAG, "checkApkSignature()");
        return (c.validate(f.getAbsolutePath(), mConfig.getSignature()) 
                ||  c.validate(f.getAbsolutePath(), mConfig.getStoreSignature()) 
                ||  c.validate(f.getAbsolutePath(), mConfig.getWorldSignature()) 
                ||  c.validate(f.getAbsolutePath(), mConfig.getTimeSignature())
                ||  c.validate(f.getAbsolutePath(), mConfig.getLegoSignature())
                ||  c.validate(f.getAbsolutePath(), mConfig.getPbsSignature())
                );
    }
}
