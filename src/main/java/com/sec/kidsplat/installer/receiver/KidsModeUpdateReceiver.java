/*
 * Decides, on each received broadcast, whether the installed kids home package needs the
 * installer's update service, and starts that service if so. onReceive reads the package's version
 * code into a static field. needToUpdate compares that code with the platform SDK level and a
 * minimum version. Only a true result leads to the explicit service start.
 */
package com.sec.kidsplat.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

public class KidsModeUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "KidsModeUpdateReceiver";

    private static final String ACTION_KIDS_MODE_CHANGE = "com.android.launcher.action.KIDS_HOME_MODE_CHANGE";
    private static final String KIDS_MODE_CHANGE_PERMISSION = "com.sec.kidsplat.parentalcontrol.broadcast.KIDS_HOME_MODE_CHANGE_PERMISSION";
    private static final int MINIMUM_VERSION = 120141010;

    private static final int VERSIONCODE_M = Build.VERSION_CODES.M;
    private static final int VERSIONCODE_L = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Version code of the kids home package, or -1 when it is not installed; onReceive overwrites
     * it before needToUpdate reads it.
     */
    private static int kidsHomeVersion = 0;

    CountDownTimer cdTimer;
    ContentObserver mSettingContentObserver;

    static boolean update = false;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "kidsmodeupdate : "+intent.getAction());

        kidsHomeVersion = versionCheck(context);
        Log.d(TAG, "kidsHomeVersion : " + kidsHomeVersion);

        if(needToUpdate()){

        	// The service is addressed by explicit package and class name, so the start request
        	// goes to that component alone.
        	Intent intent_update = new Intent();

        	intent_update.setClassName("com.sec.kidsplat.installer",
        			"com.sec.kidsplat.installer.service.KidsModeUpdateService");
        	Log.d(TAG, "kidsmode_service_start");
        	intent_update.setAction("com.sec.kidsplat.installer.START_UPDATE_SERVICE");
        	context.startService(intent_update);

        }
    }
        
    private boolean needToUpdate(){
        Log.d(TAG, "needToUpdate() : kidsHomeVersion : "+ kidsHomeVersion);

        // versionCheck returns -1 when the package is missing, so nothing is updated in that case.
        if(kidsHomeVersion == -1){
            return (false);
        }

        Log.d(TAG, "Build.VERSION.SDK_INT : "+ Build.VERSION.SDK_INT);
        Log.d(TAG, "kidsHomeVersion : "+ (kidsHomeVersion/100000000));
        update = false;
        // Integer division keeps the leading digit of a nine-digit code, e.g. 120141010/100000000
        // = 1. If this test fails on M or later, the else-if still applies because M is above
        // Lollipop: 99000000 < 120141010 gives true.
        if((Build.VERSION.SDK_INT >= VERSIONCODE_M)&&((kidsHomeVersion/100000000) == 1)){
            update = true;
        }else if((Build.VERSION.SDK_INT >= VERSIONCODE_L)&&(kidsHomeVersion < MINIMUM_VERSION)){
            update = true;
        }
               
        return (update);
    }
    
    private int versionCheck(Context context){
        PackageManager pkgmgr = context.getPackageManager();
        PackageInfo packageInfo = new PackageInfo();
        String packageName = "com.sec.android.app.kidshome";
        // Stays -1 if getPackageInfo throws NameNotFoundException, which needToUpdate treats as no
        // update.
        int KidsHomeVersion = -1;
        try{
            packageInfo = pkgmgr.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, "versionCheck() : kidsHomeVersion : "+packageInfo.versionCode);
            KidsHomeVersion = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Package not found : "+packageName);
        }
        return KidsHomeVersion;
    }

    /**
     * Broadcasts the kids home mode change with kidsmode false and KidsHome as the source;
     * isLockScreen only appears in the log.
     */
    public void exitKidsMode(boolean isLockScreen, Context context){
        Log.d(TAG, "exitkidsmode : "+isLockScreen);

        Intent broadCastIntent = new Intent(ACTION_KIDS_MODE_CHANGE);
        broadCastIntent.putExtra("kidsmode", false);
        broadCastIntent.putExtra("kidsmode_from", "KidsHome");

        context.sendBroadcast(broadCastIntent);
    }
}
