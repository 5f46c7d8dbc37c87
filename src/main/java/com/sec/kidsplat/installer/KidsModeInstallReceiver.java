/*
 * Handles package-removed broadcasts. When the removed package is on the kids platform list, or on
 * the legacy list while the kidshome app is missing or older than MINIMUM_VERSION, a Handler waits
 * one second. If the package is still absent then, it uninstalls the region's kids package set and
 * any installed legacy APKs and resets the kids_home_mode system setting. Separately, removing the
 * kidshome package re-enables the installer's StartActivity when the support_installer_activity
 * resource is true.
 */
package com.sec.kidsplat.installer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KidsModeInstallReceiver extends BroadcastReceiver {

    private static final String TAG = "KidsModeInstallReceiver";
    private Handler mHandler;
    private static final int MINIMUM_VERSION  = 120141010;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(intent.getAction() == null)
            return;

        // A new Handler takes the looper of the thread running onReceive, so the delayed work runs
        // on that thread after onReceive returns.
        mHandler = new Handler();

        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            Log.d(TAG, "onReceive intent data =  " + intent.getData().toString());
            String data = getPackageName(intent);
            if (checkPackage(data, context)) {
                Log.d(TAG, "kids mode app is removed");

                // hasPackage is checked again when the delay ends: if the package has been
                // installed again by then, nothing is deleted.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!StubAppConfig.hasPackage(context,getPackageName(intent))) {
                                deleteAllKidsModePackage(context);
                                deleteUnusedAPKs(context);
                        }
                    }
                }, 1000L);

            }

            // Uses contains, not equals, so any removed package whose name includes this string
            // matches, e.g. one with an added suffix.
            if (data.contains("com.sec.android.app.kidshome")
                    && context.getResources().getBoolean(R.bool.support_installer_activity)) {
                Log.d(TAG, "kidshome is removed so enable installer activity");
                PackageManager pm = context.getPackageManager();
                ComponentName cn = new ComponentName("com.sec.kidsplat.installer",
                        "com.sec.kidsplat.installer.StartActivity");
                // DONT_KILL_APP keeps the installer's process running while its component state
                // changes.
                pm.setComponentEnabledSetting(cn,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * For a package: Uri the scheme-specific part is the bare name, e.g. "package:com.a.b" gives
     * "com.a.b"; an intent with no data gives null.
     */
    String getPackageName(Intent intent) {
        Uri uri = intent.getData();
        String pkgName = uri != null ? uri.getSchemeSpecificPart() : null;
        return pkgName;
    }

    /**
     * Picks one list by region, and the first match wins: KidsWorld, then KidsTime, then Lego,
     * then PBS, otherwise the default list.
     */
    private void deleteAllKidsModePackage(final Context context) {

        List<String> packageList;

        if (InstallerUtilities.isSupportKidsWorld(context)) {
            packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list_kidsworld));

        } else if (InstallerUtilities.isSupportKidsTime(context)) {
            packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list_kidstime));

        } else if (InstallerUtilities.isSupportLego()) {
            packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list_lego));

        } else if (InstallerUtilities.isSupportPBS()) {
            packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list_pbs));

        }else {
            packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list));
        }

        // Reverses the Arrays.asList view in place, which it allows, so packages are removed from
        // the last listed to the first.
        Collections.reverse(packageList);

        for (int i = 0; i < packageList.size(); i++) {
            if (StubAppConfig.hasPackage(context, packageList.get(i))) {
                deletePackage(context,packageList.get(i));
            }
        }

        // Resets the kids_home_mode system setting to 0 after the uninstall pass; writing
        // Settings.System needs permission to change system settings.
        android.provider.Settings.System.putInt(context.getContentResolver(), "kids_home_mode", 0);
    }

    private void deletePackage(Context context, String packageName){
        try {
            ApplicationManager packageController = new ApplicationManager(context);
            try {
                packageController.uninstallPackage(packageName);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when data equals an entry of the main list, or of the legacy list when the kidshome
     * version is below MINIMUM_VERSION; a missing kidshome gives -1, so the legacy list is always
     * included then. The reverse does not change the result.
     */
    private boolean checkPackage(String data, Context context) {
        ArrayList<String> list = new ArrayList();
        List<String> packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list));
        List<String> unused_packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_app_name_list_delete_unused_package_los));

        list.addAll(packageList);

        int version = versionCheck(context);

        Log.d(TAG, "checkPackage() : kidsHomeVersion : " + " " + version);

        if(version < MINIMUM_VERSION) {
            list.addAll(unused_packageList);
        }

        Collections.reverse(list);

        for(int i = 0 ; i < list.size() ;i++) {
            if(data.equals(list.get(i))){
                return true;
            }
        }
        return false;
    }

    /**
     * Only legacy-list packages that are still installed go to deletePackage, starting from the
     * last entry.
     */
    private void deleteUnusedAPKs(Context context) {

        List<String> packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_app_name_list_delete_unused_package_los));

        Collections.reverse(packageList);

        for (int i = 0; i < packageList.size(); i++) {
            if (StubAppConfig.hasPackage(context, packageList.get(i))) {
                deletePackage(context,packageList.get(i));
            }
        }
    }

    /**
     * Returns the kidshome versionCode, or -1 when the package is not found.
     */
    private int versionCheck(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = new PackageInfo();
        String packageName = "com.sec.android.app.kidshome";
        int kidsHomeVersion = -1;

        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, "versionCheck() : kidsHomeVersion : " + pi.versionCode);
            kidsHomeVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Package not found : " + packageName);
        }

        return kidsHomeVersion;
    }
}
