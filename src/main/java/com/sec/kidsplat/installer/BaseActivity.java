/*
 * Runs an installer screen that starts an update check, downloads and installs a package, and
 * shows the progress. onCreate asks for the phone-state permission on Android M and later, then
 * calls startBaseActivity, which loads the stub configuration, builds the layout and may start an
 * UpdateCheckThread once consent dialogs are accepted. The check thread and UpdateDownloadTask
 * report back through mHandler messages that carry a "MESSAGE_CMD" string and a DOWNLOAD_STATUS
 * code, and the handler updates the UI, starts the download, or stops the thread, task and Timer.
 * The status flags, the ratio and the server reply lists are static, so they outlive one activity
 * instance until onDestroy resets them. Lasting user choices are kept as strings in the default
 * shared preferences.
 */
package com.sec.kidsplat.installer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
    
    public static final String TAG = "KidsPlatformStubBaseActivity";
    /**
     * Broadcast action that finishes this activity. The receiver is registered with
     * KIS_MODE_CLOSE_PERMISSION, so only senders holding that permission reach it, and
     * goToSettingsForUnsatisfiedPermissions sends the action with the same permission.
     */
    private static final String ACTION_CLOSE_KIDS_MODE = "com.sec.kidsplat.installer.CLOSE_KIDS_MODE";
    private static final String APP_INFORMATION_IMAGE = "info_image_";
    private static final String KIS_MODE_CLOSE_PERMISSION = "com.sec.kidsplat.installer.broadcast.KIS_MODE_CLOSE_PERMISSION";
    /**
     * Name of a separate private preferences file that holds per-permission int markers, where 1
     * means the permission was found permanently denied. It is distinct from the default
     * preferences used by putPref and getPref.
     */
    private static final String PERMISSIONS_PREFERENCE = "com.sec.kidsplat.installer.PERMISSIONS_KEY";
    /**
     * Runtime permission checks in onCreate and onResume run only when SDK_INT is at least this
     * value.
     */
    private static final int M_VERSION_CODE = android.os.Build.VERSION_CODES.M;

    /**
     * Error types sent as the "network_err_type" extra to the network error popup;
     * getNetworkErrorState picks one, and NO_SIGNAL is its fallback.
     */
    private static final int NETWORKERR_FLIGHTMODE_ON = 0;
    private static final int NETWORKERR_MOBILEDATA_OFF = 1;
    private static final int NETWORKERR_DATAROAMING_OFF = 2;
    private static final int NETWORKERR_REACHED_DATALIMIT = 3;
    private static final int NETWORKERR_NO_SIGNAL = 4;

    /**
     * Permissions checked before setup runs. isPermissionRequired treats only the entries of this
     * array as required, so a denial of any other permission does not block startup.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Download size in megabytes, derived from the APK_SIZE byte count. For example, 5242880 bytes
     * / (1024 * 1024) gives 5.0, and at a ratio of 40 the current-size label shows 5.0 / 100 * 40
     * = 2.0.
     */
    private double mAppSize;

    private Button mBtnUpdate;
    private Button mBtnCancel;

    private TextView mTvDownloading;
    private TextView mTextViewTranslatorInformation;
    private TextView mTextViewDownlodingSize;
    private TextView mTextViewDownlodingSizeCurrent;
    private TextView mTextViewForwardSlash;
    private TextView mTopInformation;

    private LinearLayout mLayoutProgressing;
    private RelativeLayout mLayoutInstall;
    private ProgressBar mProgressBarInstall;
    private Dialog mUserInfoPopup;
    private CheckBox mCheckBoxDoNotShowAgain;
    private AlertDialog mUpdateDialog;

    private ProgressDialog mUpdateCheckProgressDialog;
    private SharedPreferences mPref;
    private static final String mSamsungappsUrl = "account.vendor.example/membership/pp ";

    /**
     * Sent with FLAG_INCLUDE_STOPPED_PACKAGES once every download has completed, so receivers in
     * stopped packages get it as well.
     */
    private String KIDSMODE_INSTALL_COMPLETED = "com.sec.kidsplat.installer.KIDSMODE_INSTALL_COMPLETED";
    /**
     * Bundle keys under which a STATUS_REQUEST_DOWNLOAD message carries three parallel string
     * lists: ids, results and download URIs.
     */
    private String MESSAGE_ID = "id of the message";
    private String MESSAGE_RESULT = "result of the message";
    private String MESSAGE_DATA_URI = "uri of the message";
    /**
     * Set true when the stored version code differs from the reported one, or after a failure, and
     * cleared when a download task starts or the user cancels.
     */
    private boolean mStartFromFirst = false;
    private UpdateCheckThread mThread = null;
    private UpdateDownloadTask mDownloadTask = null;
    private Timer mTimer;
    /**
     * Download progress fed to the progress bar, whose maximum setLayout sets to 100. It is
     * static, so a recreated activity shows the same progress until onDestroy sets it back to 0.
     */
    private static int ratio = 0;
    private int mStubImageCnt;
    private LinearLayout mStubImageContainer = null;
    private String mAppName = null;
    private String mPackageName = null;
    /**
     * True from startDownload until cancel, completion or failure. STATUS_REQUEST_DOWNLOAD starts
     * a download task only while it is true.
     */
    private static boolean isDownloading = false;
    private static boolean isInstalling = false;
    /**
     * True means an update check has to run before any download. startDownload reruns the check
     * while this is set, and STATUS_REQUEST_DOWNLOAD and STATUS_DOWNLOADED clear it.
     */
    private static boolean mNeedUpdate = true;
    /**
     * Parallel lists from the server reply: index i of each list belongs to the same entry.
     * startDownload reads only index 0, and startBaseActivity and onDestroy clear all three.
     */
    private static ArrayList<String> mDataID = new ArrayList<String>();
    private static ArrayList<String> mDataResult = new ArrayList<String>();
    private static ArrayList<String> mDataUri = new ArrayList<String>();
    private Context mContext;
    /**
     * Last network error type passed to the popup, with -1 meaning none. A repeat of the same type
     * does not open the popup again until onDestroy or a successful retry resets this to -1.
     */
    private static int mCurrentStatus = -1;
    private boolean mShowProgressDialog = true;
    private String versionCode = null;
    /**
     * Loaded in init. setLayout, startDownload and the handler dereference it, so init has to run
     * before any of them.
     */
    StubAppConfig.Config mConfig;
    /**
     * Raw package size in bytes as reported in the APK_SIZE message. It is passed unchanged to
     * each UpdateDownloadTask.
     */
    private static double apkSize;
    private boolean userChoice = false;
    private AlertDialog mShowErrDialog = null;
    /**
     * Set by onUserLeaveHint and cleared in onResume. If it is still set when all downloads
     * complete, the handler calls DisableActivity.
     */
    private static boolean isHomeKeyPressed = false;
    private static boolean isUnusedPkgDeleted = false;
    /**
     * Consent flags, each true only when its preference key holds the string "true".
     */
    private boolean isUserInfoPopupDone = false;
    private boolean isDataUsingPopupDone = false;
    private boolean isRoamingUsingPopupDone = false;
    private boolean isChinaUsingPopupDone = false;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it uses that
     * thread's looper and every view update below runs there. what 0 carries a command, while what
     * 1 and what 2 end a failed update check. Every branch that drops mThread, mDownloadTask or
     * mTimer sets the field to null, so later starts create fresh objects.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // A message with no command counts as a status report, read from the "DOWNLOAD_STATUS"
            // int below.
            String cmd = msg.getData().getString("MESSAGE_CMD", "DOWNLOAD_STATUS");
            Bundle mMessageData = null;
            switch (msg.what)
            {
            case 0:
            // A ratio report means a download is running, so the check thread is no longer needed
            // and is stopped. The value is only stored here; the timer tick puts it on screen.
            if(cmd.equals("DOWNLOA_RATIO"))
            {
                ratio = msg.getData().getInt("DOWNLOA_RATIO");
                if(mThread!=null)
                {
                    mThread.cancel();
                    mThread.interrupt();
                    mThread = null;
                }
            }
            else if(cmd.equals("DOWNLODING_PROGRESS_UPDATE"))
            {
                // Timer tick. A nonzero ratio is saved as a string, so a value of 0 never
                // overwrites saved progress. With mAppSize 20.0 and ratio 25, the label reads 5.0
                // followed by the mb string.
                mProgressBarInstall.setProgress(ratio);
                if(ratio!=0)
                {
                    putPref("DOWNLOAD_RATIO", Integer.toString(ratio), mContext);
                }
                mTextViewDownlodingSizeCurrent.setText(String.format("%.1f" + getString(R.string.mb), mAppSize / 100.0 * ratio));                
            }
            else if(cmd.equals("version code of the app"))
            {
                // The first version seen is stored and forces a fresh start. After that, a fresh
                // start happens only when the reported code differs from the stored one, and the
                // stored value is updated to the new code.
                versionCode = msg.getData().getString("version code of the app");
                if(getPref("version code of the app", mContext)!=null){
                    if(!getPref("version code of the app", mContext).equals(versionCode))
                    {
                        putPref("version code of the app", versionCode, mContext);
                        mStartFromFirst = true;
                    }
                    else
                    {
                        mStartFromFirst = false;
                    }
                }
                else
                {
                    putPref("version code of the app", versionCode, mContext);
                    mStartFromFirst = true;
                }
            }
            else if(cmd.equals("RETURNCODE_ERROR"))
            {
                // Check failure: mark a fresh start and a new check, stop the thread, task and
                // timer, and restore the downloading label. The error dialog's OK button finishes
                // the activity.
                mStartFromFirst = true;
                mNeedUpdate = true;
                mBtnCancel.setEnabled(true);
                isDownloading = false;
                if(mThread!=null){
                  mThread.interrupt();
                  mThread.cancel();
                  mThread=null;
                }
                if (mDownloadTask != null) {
                    mDownloadTask.cancel();
                    mDownloadTask.cancel(true);
                    mDownloadTask = null;
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                }
                isInstalling = false;
                mProgressBarInstall.setIndeterminate(isInstalling);
                setInstallLayout(false);
                showErrorDialog(R.string.unavailable_update);
                mTvDownloading.setText(getResources().getString(R.string.downloading));
                return;
            }
            else if(cmd.equals("APK_SIZE"))
            {
                // In update mode with no app flagged in needToBeUpdatedAppList, showUpdateDialog
                // tells the user no update exists and its OK button finishes the activity. When
                // some app is flagged, the Update button is shown further down instead.
                if (mConfig.mIsUpdateMode && !mConfig.needToBeUpdatedAppList.contains(true)){
                    showUpdateDialog();
                }
                if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
                {
                    mUpdateCheckProgressDialog.dismiss();
                }
                mShowProgressDialog = false;
                // Byte count from the check, converted to megabytes for the labels. For example,
                // 10485760 bytes gives 10.0.
                apkSize = msg.getData().getDouble("APK_SIZE");
                mAppSize = apkSize / (1024.0 * 1024.0) ;
                if (mConfig.needToBeUpdatedAppList.contains(true)){
                    mBtnUpdate.setVisibility(View.VISIBLE);
                }
                mTextViewTranslatorInformation.setText(getString(R.string.size) + ": " + String.format("%.1f", mAppSize) + getString(R.string.mb));
                mTextViewDownlodingSizeCurrent.setText(String.format("%.1f" + getString(R.string.mb), mAppSize / 100.0 * ratio));
                mTextViewForwardSlash.setText(" / ");
                mTextViewDownlodingSize.setText(String.format("%.1f" + getString(R.string.mb), mAppSize));
            }
            else if(cmd.equals("DOWNLOAD_STATUS"))
            {
                switch (msg.getData().getInt("DOWNLOAD_STATUS"))
                {
                    // Stops the timer and check thread, and runs the unused-package removal unless
                    // the "IS_UNUSED_PKG_DELETED" preference reads "true". It then switches the
                    // button to launch, whose click handler matches on that text, and broadcasts
                    // completion.
                    case Constants.STATUS_DOWNLOADED_ALL_COMPLETED:
                         Log.d(TAG, "STATUS_DOWNLOADED_ALL_COMPLETED");
                         if (mTimer != null) {
                             mTimer.cancel();
                             mTimer = null;
                         }

                         if(mThread!=null){
                          mThread.cancel();
                          mThread.interrupt();
                          mThread=null;
                         }
                         if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
                         {
                             mUpdateCheckProgressDialog.dismiss();
                         }
                      
                         if(getPref("IS_UNUSED_PKG_DELETED", mContext) != null)
                         {
                            if(getPref("IS_UNUSED_PKG_DELETED", mContext).equals("true"))
                            {
                                isUnusedPkgDeleted = true;
                            }
                            else
                            {
                                isUnusedPkgDeleted = false;
                            }
                         }
                         else
                         {
                            isUnusedPkgDeleted = false;
                         }
                         if(!isUnusedPkgDeleted)
                         {
                            InstallerUtilities.deleteUnusedKidsModePackage(mContext);
                         }
                         isDownloading = false;
                         mShowProgressDialog = false;
                         setInstallLayout(false);
                         mBtnUpdate.setText(R.string.launch);
                         Intent br = new Intent(KIDSMODE_INSTALL_COMPLETED);
                         br.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                         mContext.sendBroadcast(br);
                         // The user left via Home while the download was running, so the start
                         // activity is disabled now, as onUserLeaveHint did earlier.
                         if(isHomeKeyPressed)
                         {
                            Log.d(TAG, "isHomeKeyPressed : "+ isHomeKeyPressed);
                            DisableActivity();
                         }
                         break;
                    // Install succeeded: stop the timer and download task and clear both flags.
                    // The layout is left as it is.
                    case Constants.STATUS_INSTALLED:
                         if (mTimer != null) {
                             mTimer.cancel();
                             mTimer = null;
                         }                         
                         if (mDownloadTask != null) {
                             mDownloadTask.cancel();
                             mDownloadTask.cancel(true);
                             mDownloadTask = null;
                         }
                         isDownloading = false;
                         isInstalling = false;
                         break;
                    // The check has produced server lists. They replace the static lists, and a
                    // task starts here only if the user already pressed install, because
                    // startDownload set isDownloading. Otherwise the lists wait for a later
                    // startDownload.
                    case Constants.STATUS_REQUEST_DOWNLOAD:
                         Log.d(TAG, "STATUS_REQUEST_DOWNLOAD");
                         if(mThread!=null){
                          mThread.cancel();
                          mThread.interrupt();
                          mThread=null;
                         }
                         mNeedUpdate = false;
                         Log.d(TAG, "STATUS_REQUEST_DOWNLOAD, mNeedUpdate :  "+mNeedUpdate);
                         mMessageData = msg.getData();
                         mDataID = mMessageData.getStringArrayList(MESSAGE_ID);
                         mDataResult = mMessageData.getStringArrayList(MESSAGE_RESULT);
                         mDataUri= mMessageData.getStringArrayList(MESSAGE_DATA_URI);
                         if(isDownloading){
                             mDownloadTask = new UpdateDownloadTask(
                                                                 mContext,
                                                                 mHandler, 
                                                                 mDataID, 
                                                                 mDataResult, 
                                                                 mDataUri,
                                                                 false, 
                                                                 mConfig,
                                                                 apkSize
                                                                 );
                             mDownloadTask.execute("Download");
                             mStartFromFirst = false;
                          // The guard keeps a single timer. It ticks at once and then every 1000
                          // ms until a completion, failure or cancel stops it.
                          if(mTimer == null){
                              mTimer = new Timer();
                              mTimer.schedule(new ProgressTimeTask(), 0, 1000);
                          }
                         }
                         break;
                    case Constants.STATUS_DOWNLOADED:
                         mNeedUpdate = false;
                         Log.d(TAG, "STATUS_DOWNLOADED, mNeedUpdate :  "+mNeedUpdate);
                         break;
                    // Installing cannot be measured, so the bar becomes indeterminate. Cancel
                    // stays disabled until STATUS_INSTALL_FAIL or RETURNCODE_ERROR enables it
                    // again.
                    case Constants.STATUS_INSTALLING:
                         isInstalling = true;
                         mProgressBarInstall.setIndeterminate(isInstalling);
                         mBtnCancel.setEnabled(false);
                         mTvDownloading.setText(getResources().getString(R.string.installing));
                         break;
                    // A failed download forces a new check before the next attempt. The network
                    // popup opens only when no mobile or Wi-Fi link is connected.
                    case Constants.STATUS_DOWNLOAD_FAIL:
                         if (mTimer != null) {
                             mTimer.cancel();
                             mTimer = null;
                         }                         
                         isDownloading = false;
                         mNeedUpdate = true;
                         if(!isNetworkConnected(mContext)){
                            sendBroadcastForNetworkErrorPopup(getNetworkErrorState());
                         }
                         if (mDownloadTask != null) {
                             mDownloadTask.cancel();
                             mDownloadTask.cancel(true);
                             mDownloadTask = null;
                         }
                         setInstallLayout(false);
                         break;
                    // Install failure resets everything so that the next press of install starts
                    // again with a check and a fresh download.
                    case Constants.STATUS_INSTALL_FAIL:
                         Log.d(TAG, "handleMessage : STATUS_INSTALL_FAIL");
                         if (mTimer != null) {
                             mTimer.cancel();
                             mTimer = null;
                         }
                         if(mDownloadTask!=null){
                            mDownloadTask.cancel();
                            mDownloadTask.cancel(true);
                            mDownloadTask=null;
                         }
                         isInstalling = false;
                         mProgressBarInstall.setIndeterminate(isInstalling);
                         mStartFromFirst = true;
                         mNeedUpdate = true;
                         isDownloading = false;
                         mBtnCancel.setEnabled(true);
                         mTvDownloading.setText(getResources().getString(R.string.downloading));
                         setInstallLayout(false);
                         break;
                    // Signature failure stops all work and shows the error dialog, whose OK button
                    // or Back key closes the activity.
                    case Constants.STATUS_SIGNATURE_FAIL:
                         Log.d(TAG, "handleMessage : STATUS_SIGNATURE_FAIL");
                         if(mThread!=null)
                         {
                            mThread.interrupt();
                            mThread.cancel();
                            mThread =null;
                         }
                         if (mDownloadTask != null) {
                             mDownloadTask.cancel();
                             mDownloadTask.cancel(true);
                             mDownloadTask = null;
                         }
                         if (mTimer != null) {
                             mTimer.cancel();
                             mTimer.purge();
                             mTimer = null;
                         }
                         isDownloading = false;
                         setInstallLayout(false);
                         setInstallLayout(false);
                         showErrorDialog(R.string.unavailable_update);
                         break;
                    // Beyond stopping the check, sendBroadcastForNetworkErrorPopup also sets
                    // mNeedUpdate and clears isDownloading.
                    case Constants.STATUS_NETWORK_ERROR: // update check failed, show the network error popup
                         if(mThread!=null){
                          mThread.cancel();
                          mThread.interrupt();
                          mThread=null;
                         }
                         if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
                         {
                             mUpdateCheckProgressDialog.dismiss();
                         }
                         mShowProgressDialog = false;
                         mNeedUpdate = true;
                         setInstallLayout(false);
                         sendBroadcastForNetworkErrorPopup(getNetworkErrorState());
                         break;
                    default:
                         break;
                }
            }
            break;
       
            // If the device is offline, the network error popup handles the failure; otherwise the
            // error dialog is shown and closes the activity when dismissed.
            case 1: // update check failed
            {
                if (mThread != null)
                {
                    mThread.cancel();
                    mThread.interrupt();
                    mThread =null;
                 }
                if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
                {
                     mUpdateCheckProgressDialog.dismiss();
                }
                mShowProgressDialog = false;
                if (!isNetworkConnected(mContext))
                {
                    sendBroadcastForNetworkErrorPopup(getNetworkErrorState());
                }
               else
               {
                    showErrorDialog(R.string.unavailable_update);
                }
                setInstallLayout(false);
                break;
            }
            case 2: // update check returned an error
                 {
                     if(mThread != null)
                     {
                         mThread.cancel();
                         mThread.interrupt();
                         mThread = null;
                     }
                     if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
                     {
                         mUpdateCheckProgressDialog.dismiss();
                     }
                     mShowProgressDialog = false;
                     showErrorDialog(R.string.unavailable_update);
                     isDownloading = false;
                     break;
                 }
            default:
                break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread and only posts a message. The message's what is left at 0, so
     * it reaches the handler's case 0 with the progress command and the views are changed on the
     * handler's thread.
     */
    class ProgressTimeTask extends TimerTask {
        @Override
        public void run()
        {
            Bundle bundle = new Bundle();
            Message message = new Message();
            bundle.putString("MESSAGE_CMD", "DOWNLODING_PROGRESS_UPDATE");
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Does nothing once the activity is finishing. The OK button and the Back key both finish the
     * activity, and touches outside the dialog do not dismiss it.
     */
    private void showErrorDialog(final int error_id){
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.alert)
            .setMessage(error_id)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        BaseActivity.this.finish();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() 
                 {
                     @Override
                     public boolean onKey(DialogInterface dialog, int keyCode,
                         KeyEvent event) 
                     {
                         // Only Back is consumed; any other key returns false and gets default
                         // dialog handling.
                         boolean handled = true;
                         switch (keyCode) 
                         {
                             case KeyEvent.KEYCODE_BACK:
                                 BaseActivity.this.finish();
                                 break;
                             default:
                                 handled = false;
                                 break;
                         }
                         return handled;
                     }
                 });
                 mShowErrDialog = build.create();
                 mShowErrDialog.setCanceledOnTouchOutside(false);
                 mShowErrDialog.show();
                 // Puts the install button layout back behind the dialog, through runOnUiThread.
                 runOnUiThread(new Runnable() {
                 public void run() {
                      setInstallLayout(false);
                 }
        });
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDeviceTablet(BaseActivity.this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        registerReceiver(mCloseKidsModeReceiver, new IntentFilter(ACTION_CLOSE_KIDS_MODE),
                KIS_MODE_CLOSE_PERMISSION, null);

        if (android.os.Build.VERSION.SDK_INT >= M_VERSION_CODE) {
            ArrayList<String> requestedPermissions = new ArrayList<String>();
            for (String permission : REQUIRED_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestedPermissions.add(permission);
                }
            }

            // With nothing left to ask for, setup runs now. Otherwise it waits for
            // onRequestPermissionsResult, which ignores the request code.
            if (requestedPermissions.size() == 0) {
                startBaseActivity();
            } else {
                requestPermissions(requestedPermissions.toArray
                        (new String[requestedPermissions.size()]), 1);
            }
        } else {
            startBaseActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (permissions != null && permissions.length > 0 &&
                isAllGranted(permissions, grantResult)) {
            startBaseActivity();
        } else {
            goToSettingsForUnsatisfiedPermissions();
        }
    }

    /**
     * Fails only on a denied permission that is listed as required. Entries in grantResult line up
     * with entries in permissions by index. For example, READ_PHONE_STATE with PERMISSION_DENIED
     * returns false.
     */
    private boolean isAllGranted(String[] permissions, int[] grantResult) {
        boolean ret = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                if (isPermissionRequired(permissions[i])) {
                    Log.d(TAG, "denied permission : " + permissions[i]);
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    private boolean isPermissionRequired(String permission) {
        boolean required = false;
        if (Arrays.asList(REQUIRED_PERMISSIONS).contains(permission)) {
            required = true;
        }
        return required;
    }

    /**
     * Finishes the activity on the close action and ignores any other action.
     */
    BroadcastReceiver mCloseKidsModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive mCloseKidsModeReceiver: " + action);
            if (ACTION_CLOSE_KIDS_MODE.equals(action)) {
                finish();
            }
        }
    };
        
    /**
     * mContext must be set first because init reads it. The static server lists are cleared so
     * that a reply kept from an earlier instance is never downloaded, and init has to run before
     * setLayout. When mIsNeedUpdateKidsMode is set, the update check waits for the dialog that
     * init shows.
     */
    private void startBaseActivity(){
        mContext = this;
        mDataID.clear();
        mDataResult.clear();
        mDataUri.clear();           
        init();
        setLayout();
        if(!mConfig.mIsNeedUpdateKidsMode)
        {
            // The consent dialog appears only when the device is connected and the user has not
            // yet ticked "do not show again". Otherwise the check starts directly, and when
            // offline that opens the network popup instead.
            if(isChinaModel())
            {
                String prefchina = getPref("IS_CHINA_USING_DIALOG_SHOW", mContext);
                if("true".equals(prefchina))
                {
                    isChinaUsingPopupDone = true;
                }
                else
                {
                    isChinaUsingPopupDone = false;   
                }
                if(isNetworkConnected(mContext) && !isChinaUsingPopupDone)
                {
                    showDataUsingDialogForChina();
                }
                else
                {
                    startUpdateThread();
                }
            }
            else
            {
                startUpdateThread();
            }
       }

       // The information consent dialog is shown on each start until its OK button stores "true".
       // Its Cancel button finishes the activity.
       String pref = getPref("IS_USER_INFO_DIALOG_SHOW", mContext);
       if(pref != null)
       {
            if(pref.equals("true"))
            {   
                isUserInfoPopupDone = true;
            }
            else
            {
                isUserInfoPopupDone = false;
            }     
       }
       else
       {
            isUserInfoPopupDone = false;
       }
       
       if(!isUserInfoPopupDone){
            showCollectUserInfoDialog();
        }  
    }

    /**
     * Extras in the launch intent override the two configuration flags, and a missing extra reads
     * as false. When the intent has no extras at all, the values loaded from the configuration
     * stay.
     */
    private void init(){

        /* call stubAppConfig class for get stubApp configuration. */
        StubAppConfig config = new StubAppConfig();
        mConfig = config.getStubAppConfig(mContext);
        
        if (mConfig != null) {
            
            /* check that there is something to install */
            if (mConfig.getAppCount() == 0) {
                Log.d(TAG, "there is no package to install " + "so call finish");
                finish();
            }
            
            mAppName = mConfig.getAppName().toLowerCase(Locale.ENGLISH);
            mStubImageCnt = mConfig.getAppInfoImageCnt();
            // First package of the install list. startDownload compares it with the first server
            // id before it downloads.
            mPackageName = mConfig.getPackageNameList(0);
                       
            /*
             *  for supporting update mode.
             *  check that the status of stub app mode. 
             *  is it for install or update?
             */
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                boolean IsUpdateMode = extras.getBoolean("isUpdateMode", false);
                Log.d(TAG, "update mode is " + IsUpdateMode);
                mConfig.mIsUpdateMode = IsUpdateMode;
                boolean isNeedUpdateKidsMode = extras.getBoolean("isNeedUpdateKidsMode", false);
                Log.d(TAG, "isNeedUpdateKidsMode : " + isNeedUpdateKidsMode);
                mConfig.mIsNeedUpdateKidsMode = isNeedUpdateKidsMode;
            }
            
            // The dialog cannot be cancelled, so the user must choose. Cancel finishes the
            // activity, while Update follows the same consent-then-check path that
            // startBaseActivity takes.
            if(mConfig.mIsNeedUpdateKidsMode)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.update_kids_mode);
                dialog.setMessage(R.string.message_update_kids_mode);
                dialog.setNegativeButton(R.string.cancel_button_kids_mode, new DialogInterface.OnClickListener() 
               {
                   @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        userChoice = false;
                        finish();
                    }
               });

            dialog.setPositiveButton(R.string.update_button_kids_mode, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userChoice = true;
                        if(isChinaModel())
                        {
                            String prefchina = getPref("IS_CHINA_USING_DIALOG_SHOW", mContext);
                            if("true".equals(prefchina))
                            {
                                isChinaUsingPopupDone = true;
                            }
                            else
                            {
                                isChinaUsingPopupDone = false;   
                            }
                            if(isNetworkConnected(mContext) && !isChinaUsingPopupDone)
                            {
                                showDataUsingDialogForChina();
                            }
                            else
                            {
                                startUpdateThread();
                            }
                        }
                        else
                        {
                            startUpdateThread();
                        }
                    }
               });
               dialog.setCancelable(false);
               dialog.show();
            }            
        }
    }

    /**
     * Reads the public static int field named resName from class c through reflection. It returns
     * 0 when the field is missing or cannot be read, and prints the exception.
     */
    private int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getField(resName);
            try {
                return idField.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Inflates the layout and caches its views, so every method that touches these fields needs
     * this to have run. The top text changes when the install list lacks the named package.
     */
    private void setLayout(){
        setContentView(R.layout.main_activity);

        mContext = this;
        
        mBtnUpdate = (Button) findViewById(R.id.button_install);
        mBtnCancel = (Button) findViewById(R.id.button_cancel);

        mTvDownloading = (TextView) findViewById(R.id.textview_downloading);        
        mTextViewTranslatorInformation = (TextView) findViewById(R.id.textview_translator_information);
        mTextViewDownlodingSize = (TextView) findViewById(R.id.textview_downloading_size);
        mTextViewDownlodingSizeCurrent = (TextView) findViewById(R.id.textview_downloading_size_current);
        mProgressBarInstall = (ProgressBar) findViewById(R.id.progressbar_downloding);
        
        mLayoutProgressing = (LinearLayout) findViewById(R.id.layout_progressing);
        mLayoutInstall = (RelativeLayout) findViewById(R.id.layout_install);
        mTextViewForwardSlash = (TextView)findViewById(R.id.textview_forward_slash);
                
        mStubImageContainer = (LinearLayout) findViewById(R.id.stub_image_layout);
        mTopInformation = (TextView) findViewById(R.id.top_information);
        if(!mConfig.hasPackageInInstallList("com.sec.kidsplat.phone")){
            mTopInformation.setText(R.string.base_top_information_nocall);
        }
        setStubIamgeLayout();        
      
        // When an APK_SIZE preference exists, the labels are built from mAppSize set to 0 and read
        // 0.0 until the handler's APK_SIZE message rewrites them. Otherwise the size reads as
        // calculating and the bar maximum is set to 100.
        if(getPref("APK_SIZE", mContext) != null){
            mAppSize = 0;
            mTextViewTranslatorInformation.setText(getString(R.string.size) + ": " + String.format("%.1f", mAppSize) + getString(R.string.mb));
            mTextViewDownlodingSizeCurrent.setText(String.format("%.1f" + getString(R.string.mb), mAppSize / 100.0 * ratio));
            mTextViewForwardSlash.setText(" / ");
            mTextViewDownlodingSize.setText(String.format("%.1f" + getString(R.string.mb), mAppSize));
            mProgressBarInstall.setProgress(ratio);              
        }
        else{
            mTextViewTranslatorInformation.setText(getString(R.string.size)+": "+
                    getResources().getString(R.string.calculating));
            mProgressBarInstall.setProgress(ratio);
            mProgressBarInstall.setMax(100);
        }
        // isInstalling is static, so an install that started under an earlier instance shows again
        // as installing.
        if(isInstalling){
            mProgressBarInstall.setIndeterminate(isInstalling);
            mBtnCancel.setEnabled(false);
            mTvDownloading.setText(getResources().getString(R.string.installing));
        }
        if(mConfig.mIsUpdateMode || mConfig.mIsNeedUpdateKidsMode){
            mBtnUpdate.setText(R.string.update);
        }  
        // Kept hidden until the APK_SIZE message finds an app that needs an update, so the user
        // cannot press it before the check has finished.
        mBtnUpdate.setVisibility(View.INVISIBLE);
        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text decides the action. Once the handler has set the launch label
                // the button opens the home start activity; otherwise it starts the download flow.
                if (mBtnUpdate.getText().equals(getResources().getString(R.string.launch))) {
                    Log.d(TAG, "click launch button");
                    Intent startIntent = new Intent();
                    startIntent.setClassName("com.sec.android.app.kidshome", "com.sec.android.app.kidshome.KidsHomeStartActivity");
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	      
                    try {
                         startActivityForResult(startIntent, 0);
                    } catch (ActivityNotFoundException ve) {
                        Log.e(TAG, "ActivityNotFoundException, No Activity found for - com.sec.android.app.kidshome.KidsHomeStartActivity");
                    }
                } else {
                             // Compares the stored version code with the last reported one. When
                             // nothing is stored yet, mStartFromFirst is left as it is.
                             if(getPref("version code of the app", mContext)!=null)
                             {
                                if(!getPref("version code of the app", mContext).equals(versionCode))
                                {
                                    putPref("version code of the app", versionCode, mContext);
                                    mStartFromFirst = true;
                                }
                                else
                                {
                                    mStartFromFirst = false;
                                }
                             }
                             
                             if(getPref("IS_DATA_USING_DIALOG_SHOW", mContext)!=null)
                             {
                                if(getPref("IS_DATA_USING_DIALOG_SHOW", mContext).equals("true"))
                                {
                                    isDataUsingPopupDone = true;
                                }
                                else
                                {
                                    isDataUsingPopupDone = false;
                                }
                             }
                             else
                             {
                                isDataUsingPopupDone = false;
                             }
                             
                             if(getPref("IS_ROAMING_USING_DIALOG_SHOW", mContext)!=null)
                             {
                                if(getPref("IS_ROAMING_USING_DIALOG_SHOW", mContext).equals("true"))
                                {
                                    isRoamingUsingPopupDone = true;
                                }
                                else
                                {
                                    isRoamingUsingPopupDone = false;
                                }
                             }
                             else
                             {
                                isRoamingUsingPopupDone = false;
                             }

                             // On mobile data without Wi-Fi, a warning for roaming or plain data
                             // appears unless it was suppressed; models matched by isChinaModel
                             // skip it. For example, when roaming with the roaming key set to
                             // "true", both branches fail and the download starts directly.
                             if(isNetworkConnected(mContext) && !isWifiNetworkConnected() && isRoamingConnected() && !isRoamingUsingPopupDone && !isChinaModel()){
                                Log.i(TAG, "isDataUsingPopupDone : "+ isDataUsingPopupDone);
                                Log.i(TAG, "isRoamingUsingPopupDone : "+ isRoamingUsingPopupDone);
                                showDataUsingDialog();
                             }
                             else if(isNetworkConnected(mContext) && !isWifiNetworkConnected() && !isRoamingConnected() && !isDataUsingPopupDone && !isChinaModel()){
                                showDataUsingDialog();
                             }
                             else 
                             {
                                startDownload();
                             }
                         }
                     }
        });

        // Stops the task and the timer and shows the install button again. The saved progress
        // ratio is kept.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mStartFromFirst = false;
                isDownloading = false;
                cancelDownload();
                setInstallLayout(false);
            }
        });        
    }

    /**
     * Does nothing until STATUS_REQUEST_DOWNLOAD has filled all three lists. It downloads directly
     * only when the first id matches mPackageName, the result is "1", the URI is not empty and no
     * new check is needed. If a check is needed it reruns it, and the reply then starts the task
     * because isDownloading is already true.
     */
    void startDownload(){
        if(!mDataID.isEmpty() && !mDataResult.isEmpty() && !mDataUri.isEmpty()){
             isDownloading = true;
             setInstallLayout(true);
          if(mDataID.get(0).equals(mPackageName) && mDataResult.get(0).equals("1") && !mDataUri.get(0).equals("") && mNeedUpdate == false) {
            if(mThread!=null){
              mThread.cancel();
              mThread.interrupt();
              mThread = null;
            }
             mDownloadTask = new UpdateDownloadTask(
                                                    mContext,
                                                    mHandler, 
                                                    mDataID, 
                                                    mDataResult, 
                                                    mDataUri,
                                                    false, 
                                                    mConfig,
                                                    apkSize
                                                    );
             mDownloadTask.execute("Download");
             mStartFromFirst = false;
           if(mTimer == null){
              mTimer = new Timer();
              mTimer.schedule(new ProgressTimeTask(), 0, 1000);
           }
           } else if(mNeedUpdate) {
                startUpdateThread();
           }
        }
    }
    
    /**
     * Reuses the dialog after the first build. The link movement method is set after each show
     * because the message view exists only then, and it makes links in the body clickable.
     */
    private void showCollectUserInfoDialog()
    {

        if(mUserInfoPopup == null)
        {    
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.compliance_title);
            dialog.setMessage(getString(R.string.compliance_body));

            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    putPref("IS_USER_INFO_DIALOG_SHOW", "true", mContext);
                }
            });
            dialog.setCancelable(false);
            mUserInfoPopup = dialog.show();
            ((TextView) mUserInfoPopup.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            mUserInfoPopup.show();
            ((TextView) mUserInfoPopup.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Builds nothing when offline. Roaming and plain mobile data each get their own title,
     * message, positive label and suppression key. OK starts the download, while Cancel only
     * closes the dialog and leaves the install button in place.
     */
    private void showDataUsingDialog(){

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_charges_warning, null);
        TextView tvChargesWarning = (TextView) view
                .findViewById(R.id.text_view_charges_warning_message);
        mCheckBoxDoNotShowAgain = (CheckBox) view
                .findViewById(R.id.check_box_charges_warning_do_not_show_again);
        dialog.setView(view);

        if(isNetworkConnected(mContext)){
            if (!isRoamingConnected()) {
                Log.w(TAG, "usingMobileData");
                dialog.setTitle(R.string.connect_via_mobile_networks);
                tvChargesWarning.setText(R.string.additional_charges_msg);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCheckBoxDoNotShowAgain.isChecked()) {
                            putPref("IS_DATA_USING_DIALOG_SHOW", "true", mContext);
                            Log.w(TAG, "putPref: Data");
                        }
                        dialog.dismiss();
                        startDownload();
                    }
                });
            } else {
                Log.w(TAG, "usingRoamingData");
                dialog.setTitle(R.string.connect_via_roaming_network);
                tvChargesWarning.setText(R.string.message_roaming_extra_charges);
                dialog.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCheckBoxDoNotShowAgain.isChecked()) {
                            putPref("IS_ROAMING_USING_DIALOG_SHOW", "true", mContext);
                            Log.w(TAG, "putPref: Roaming");
                        }
                        dialog.dismiss();
                        startDownload();
                    }
                });
            }
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }        
    }

    /**
     * Shown before the update check rather than before the download. Cancel finishes the activity,
     * OK starts the check, and the ticked box stores "IS_CHINA_USING_DIALOG_SHOW" as "true". The
     * title is set only when a link is up, which is the only case in which callers show this
     * dialog.
     */
    private void showDataUsingDialogForChina(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_charges_warning, null);
        TextView tvChargesWarning = (TextView) view
                .findViewById(R.id.text_view_charges_warning_message);
        mCheckBoxDoNotShowAgain = (CheckBox) view
                .findViewById(R.id.check_box_charges_warning_do_not_show_again);
        dialog.setView(view);
        mCheckBoxDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
            }
        });

        if(isNetworkConnected(mContext) && !isWifiNetworkConnected()){
            dialog.setTitle(R.string.china_data_connection_title);
            tvChargesWarning.setText(R.string.china_data_connection_body);
        }
        else if(isNetworkConnected(mContext) && isWifiNetworkConnected()){
            dialog.setTitle(R.string.china_wifi_connection_title);
            tvChargesWarning.setText(R.string.china_wifi_connection_body);
        }

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                }
        });
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCheckBoxDoNotShowAgain.isChecked()) {
                    putPref("IS_CHINA_USING_DIALOG_SHOW", "true", mContext);
                    Log.w(TAG, "putPref: Data");
                }
                dialog.dismiss();
                startUpdateThread();
            }
        });
        // Pre-checked, so accepting without a change suppresses the dialog on later starts.
        mCheckBoxDoNotShowAgain.setChecked(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();

        if (android.os.Build.VERSION.SDK_INT >= M_VERSION_CODE) {
            for (String permission : REQUIRED_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
        isHomeKeyPressed = false;
        // Restores the progress or install layout and the bar value from the static state, which
        // survives the activity being recreated.
        setInstallLayout(isDownloading);
        mProgressBarInstall.setProgress(ratio);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.e(TAG, "onUserLeaveHint : isHomeKeyPressed true");
        isHomeKeyPressed = true;
        DisableActivity();
    }
    
    @Override
    public void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing())
        {
            mUpdateCheckProgressDialog.dismiss();
        }
        isDownloading = false;
        isInstalling = false;
        ratio = 0;
        mCurrentStatus = -1;
        mDataID.clear();
        mDataResult.clear();
        mDataUri.clear();
        if(mThread!=null)
        {
            mThread.interrupt();
            mThread.cancel();
            mThread = null;
        }
        if (mDownloadTask != null)
        {
            mDownloadTask.cancel();
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        try {
            unregisterReceiver(mCloseKidsModeReceiver);
        } catch(IllegalArgumentException e)
        {
            Log.d(TAG, "try call for Receiver unregisterReceiver again " + e);
        }
        DisableActivity();
        super.onDestroy();
    }

    /**
     * A nonzero ratio is saved before the task is dropped, so saved progress is never overwritten
     * by 0.
     */
    private void cancelDownload() {
        Log.d(TAG, "cancelDownload()");
        isDownloading = false;
        if(ratio!=0)
        {
            putPref("DOWNLOAD_RATIO", Integer.toString(ratio), mContext);
        }
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * The message depends on update mode. Back cancels the dialog and finishes the activity, while
     * touches outside are ignored.
     */
    private void RunUpdateCheckProgress(){
        if (mConfig.mIsUpdateMode) {
            mUpdateCheckProgressDialog = ProgressDialog.show(mContext, "", 
                    getString(R.string.checking_for_updates));
        } else {
            mUpdateCheckProgressDialog = ProgressDialog.show(mContext, "", 
                    getString(R.string.connecting_to_server));
        }
        mUpdateCheckProgressDialog.setCancelable(true);
        mUpdateCheckProgressDialog.setCanceledOnTouchOutside(false);
        mUpdateCheckProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }
    
    /**
     * The null check keeps a single check thread running. When offline, the network popup opens
     * instead and the install button is shown again.
     */
    private void startUpdateThread(){
        if(isNetworkConnected(this)){
            if(mThread == null) {
                isInstalling = false;
                RunUpdateCheckProgress();
                mThread = new UpdateCheckThread(getBaseContext(), mHandler, 
                                                       mConfig);
                mThread.start();
            }
        } else {
            sendBroadcastForNetworkErrorPopup(getNetworkErrorState());
            setInstallLayout(false);
        }
    }
    
    /**
     * The first matching cause wins. A wifi-only carrier always reports NO_SIGNAL, even in flight
     * mode. Roaming counts only when the isroaming system property is "true" and data roaming is
     * off. For example, with mobile data off and flight mode off, the result is MOBILEDATA_OFF.
     */
    private int getNetworkErrorState() {
        String isRoaming = SystemProperties.get("gsm.operator.isroaming");

        int state = NETWORKERR_NO_SIGNAL;
        if (SystemProperties.get("ro.carrier").equals("wifi-only")){
            state = NETWORKERR_NO_SIGNAL;
        }
        else if(isFligtMode()){
            state = NETWORKERR_FLIGHTMODE_ON;
        }
        else if(isMobileDataOff()){
            state = NETWORKERR_MOBILEDATA_OFF;
        }
        else if("true".equals(isRoaming) && isRoamingOff()){
            state = NETWORKERR_DATAROAMING_OFF;
        }
        else if(isReachToDataLimit()){
            state = NETWORKERR_REACHED_DATALIMIT;
        }
        else{
            state = NETWORKERR_NO_SIGNAL;
        }
        return state;
    }

    /**
     * Always marks that a new check is needed. The popup opens only for a status different from
     * the last one shown, and its result comes back to onActivityResult under request code 0.
     */
    private void sendBroadcastForNetworkErrorPopup(int status) {
        Log.d(TAG, "sendBroadcastForNetworkErrorPopup : status =" + status);
        mNeedUpdate = true;
        isDownloading = false;
        
        if (status != mCurrentStatus) {
            mCurrentStatus = status;

            Intent intent = new Intent();
            intent.setClassName("com.sec.android.app.popupuireceiver", "com.sec.android.app.popupuireceiver.popupNetworkError");
            intent.putExtra("network_err_type", status);
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ve) {
                Log.e(TAG, "ActivityNotFoundException, " + 
                        "No Activity found for - com.sec.android.app.popupuireceiver");
            }   
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult : requestCode : "+requestCode+" resultCode : "+resultCode);
        if (requestCode == 0) {     
            if (data != null             
                    && data.getComponent().getClassName().equals("com.sec.android.app.popupuireceiver.popupNetworkError")
                    && data.getBooleanExtra("retVal", false) == true && resultCode == Activity.RESULT_OK) {
                Log.d(TAG,"onActivityResult : ClassName : "+data.getComponent().getClassName());
                mCurrentStatus = -1;
                startUpdateThread();
            } else {
                finish();
            }
        }
    }
    
    /**
     * True when either the mobile or the Wi-Fi network reports connected. A null NetworkInfo
     * counts as not connected.
     */
    private static boolean isNetworkConnected(Context context) {
        boolean bIsConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
            bIsConnected = true;
        }
        else
        {
            Log.w(TAG, "isNetworkConnected : network error");
        }
        return bIsConnected;
    }

    protected boolean isWifiNetworkConnected() {
        boolean ret = false;
        ConnectivityManager mgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * True only for a connected mobile network that reports roaming.
     */
    protected boolean isRoamingConnected() {
        boolean bIsConnected = false;
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected() && mobile.isRoaming()) {
	    	bIsConnected = true;
         }
        return bIsConnected;
    }

    /**
     * Reads the global airplane mode setting, where 1 means on and a missing value counts as off.
     */
    private boolean isFligtMode() {
        if (android.provider.Settings.Global.getInt(mContext.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 1)
            return true;
        else
            return false;
    }
    
    /**
     * Reports off only when a ConnectivityManager exists and mobile data is disabled.
     */
    private boolean isMobileDataOff() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            if (!cm.getMobileDataEnabled())
                return true;
            else
                return false;
        } else
            return false;
    }

	/**
	 * The answer comes from StubAppConfig.getDataRoamingEnabled. A missing TelephonyManager counts
	 * as roaming not off.
	 */
	private boolean isRoamingOff()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return false;

		if (StubAppConfig.getDataRoamingEnabled(this) == false)
			return true;
		else 
			return false;
	}

    /**
     * Treats data disabled for the policy reason as having reached the data limit. A missing
     * TelephonyManager counts as not reached.
     */
    private boolean isReachToDataLimit() {
        TelephonyManager cm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (cm != null) {
            if (!cm.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
    
    
    /**
     * Shows exactly one of the two layouts: the progress layout while true, the install button
     * layout while false.
     */
    private void setInstallLayout(boolean bIsInstalling) {
        mLayoutProgressing.setVisibility(bIsInstalling ? View.VISIBLE : View.INVISIBLE);
        mLayoutInstall.setVisibility(bIsInstalling ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * commit writes synchronously, so a getPref call made right after sees the value.
     */
    public static void putPref(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Stores the Double as its toString text under a string key, so getPref reads it back as a
     * string.
     */
    public static void putPref(String key, Double value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value.toString());
        editor.commit();
    }

    /**
     * Returns null for a missing key, and callers treat null as never set.
     */
    public static String getPref(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Adds mStubImageCnt equally weighted images, with a right margin on every image but the last.
     * For a count of 3, the first two get margins. The first image uses info_image_00 and all
     * later ones use info_image_01.
     */
    private void setStubIamgeLayout() {
        int rightMargine = getResources().getDimensionPixelSize(R.dimen.imageview_right_margin);
        for(int i=0; i < mStubImageCnt; i++){
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if(i+1<mStubImageCnt){
                lp.rightMargin = rightMargine;    
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAdjustViewBounds(true);
            iv.setLayoutParams(lp);  
          
            if(i == 0){
              iv.setImageResource(R.drawable.info_image_00);
            } else {
              iv.setImageResource(R.drawable.info_image_01);
            }
          mStubImageContainer.addView(iv);
        }
    }

    /**
     * needUpdate is computed once for both the message and the buttons. With an update, OK runs
     * the Update button's click path and Later finishes; without one, OK finishes. Cancelling the
     * dialog finishes as well.
     */
    private void showUpdateDialog() {
        Log.d(TAG, "showUpdateDialog()");
        boolean needUpdate = mConfig.needToBeUpdatedAppList.contains(true);
        int messageId = (needUpdate ? R.string.update_available_text : R.string.update_unavailable_text);
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle(R.string.base_app_name);
        mAlertDialog.setMessage(messageId);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!needUpdate) {
                    finish();
                } else {
                    mBtnUpdate.performClick();
                }
            }
        });
        if (needUpdate) {
            mAlertDialog.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        mUpdateDialog = mAlertDialog.show();
    }

    /**
     * True only when the sales code system property equals one of the listed codes.
     */
    private boolean isChinaModel() {
        boolean isChina = false;
        String salesCode = SystemProperties.get("ro.csc.sales_code");
        if(salesCode != null
                && ("CHZ".equals(salesCode) || "CHN".equals(salesCode) || "CHM"
                        .equals(salesCode) || "CHU".equals(salesCode)
                        || "CTC".equals(salesCode) || "CHC"
                            .equals(salesCode)))
        {
            isChina = true;
        }
        return isChina;
    }

    /**
     * True when the package manager finds the named package; NameNotFoundException means false.
     */
    private boolean isKidsHomeInstalled(Context context){
        boolean installed = false;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo("com.sec.android.app.kidshome", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isKidsHomeInstalled : false");
        }
        installed = (pi != null);
        return installed;
    }

    /**
     * Acts only when the resource flag is true, the screen is not in update mode and the home
     * package is installed. It then disables the installer's StartActivity component.
     */
    private void DisableActivity(){
        Log.d(TAG, "DisableActivity()");
        if(getApplicationContext().getResources().getBoolean(R.bool.support_installer_activity))
        {
            if (mConfig != null && !mConfig.mIsUpdateMode && isKidsHomeInstalled(mContext)) {
                PackageManager pm = getPackageManager();
                ComponentName cn
                  = new ComponentName("com.sec.kidsplat.installer",
                          "com.sec.kidsplat.installer.StartActivity");
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }
        }        
    }

    /**
     * True for the large and extra-large screen size buckets, which onCreate uses to choose
     * landscape.
     */
    public static boolean isDeviceTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A marker of 1 stored earlier means the permission was already found permanently denied, so
     * the settings dialog opens. Otherwise, a false shouldShowRequestPermissionRationale after a
     * denial means the user blocked future prompts, so the marker is stored; a true result removes
     * the marker.
     */
    private void goToSettingsForUnsatisfiedPermissions() {
        Log.i(TAG, "goToSettingsForUnsatisfiedPermissions()");
        boolean isPermissionsPermanentlyDisabled = false;
        boolean shouldGoToSettings = false;
        mPref = getSharedPreferences(PERMISSIONS_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = mPref.edit();
        String[] basicPermissions = {
            Manifest.permission.READ_PHONE_STATE
        };

        //Check if the permissions are permanently denied already.
        KidsPermissionDialog.deniedPermissions.clear();
        for (String eachPermission : basicPermissions) {
            int keyValue = mPref.getInt(eachPermission, 0);
            Log.i(TAG, " Permission : " + eachPermission + " => " + keyValue);
            if (keyValue == 1) {
                KidsPermissionDialog.deniedPermissions.add(eachPermission);
            }
            if (!isPermissionsPermanentlyDisabled && keyValue == 1) {
                isPermissionsPermanentlyDisabled = true;
            }
        }

        //already denied permanently, so show the dialog for go to settings
        if (isPermissionsPermanentlyDisabled) {
            showGoToSettingsDialog(getApplicationContext());
        } else {
            KidsPermissionDialog.deniedPermissions.clear();
            for (String eachPermission : basicPermissions) {
                if (!shouldShowRequestPermissionRationale(eachPermission)) {
                    shouldGoToSettings = true;
                    KidsPermissionDialog.deniedPermissions.add(eachPermission);
                    prefEditor.putInt(eachPermission, 1);
                    isPermissionsPermanentlyDisabled = true;
                } else {
                    prefEditor.remove(eachPermission);
                }
            }
            prefEditor.commit();
            //if permission denied permanently, send broadcast for close the kids mode.
            if (!shouldGoToSettings || isPermissionsPermanentlyDisabled) {
                Intent closeKidsMode = new Intent();
                closeKidsMode.setAction(ACTION_CLOSE_KIDS_MODE);
                sendBroadcast(closeKidsMode, KIS_MODE_CLOSE_PERMISSION);
            }
        }
    }

    /**
     * Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK. A missing
     * activity is only logged.
     */
    private void showGoToSettingsDialog(Context context)
    {
        Log.i(TAG, "showGoToSettingsDialog()");
        Intent intent = new Intent();
        intent.setClassName("com.sec.kidsplat.installer",
                "com.sec.kidsplat.installer.KidsPermissionDialog");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        } 
        catch (ActivityNotFoundException ae)
        {
            Log.e(TAG, "Not found activity ", ae);
        }
    }
}
