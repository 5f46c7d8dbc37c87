/*
 * Static helpers for package cleanup, region checks and preferences. deleteUnusedKidsModePackage
 * walks a resource list of package names, asks ApplicationManager to uninstall each one, then
 * stores a done flag with putPref. The isSupport* methods read the ro.csc.country_code system
 * property, which defaults to "Unknown", and compare it case-insensitively with fixed country
 * names. The KidsWorld and KidsTime checks also return false on tablets, as given by the isTablet
 * boolean resource.
 */
package com.sec.kidsplat.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

public class InstallerUtilities {
    private static final String TAG = "InstallerUtilities";

    public static void deleteUnusedKidsModePackage(Context context) {
        Log.i(TAG,"deleteOldKidsModePackage() : delete unused packages for updating 3.5 kids mode");
        // Arrays.asList wraps the resource array in a fixed-size list; this loop only reads from
        // it.
        List<String> packageList = Arrays.asList(context.getResources().getStringArray(R.array.kidsplatform_package_name_list_delete_unused_package_3_5));

        for(int i = 0 ; i < packageList.size() ; i++) {
            Log.i(TAG, "Package : " + packageList.get(i));
            // The presence check only decides whether to log; deletePackage is called for every
            // listed name, installed or not.
            if(StubAppConfig.hasPackage(context, packageList.get(i))) {
                Log.i(TAG, "Deleted Package : " + packageList.get(i));
            }
            deletePackage(context,packageList.get(i));
        }

        Log.w(TAG, "putPref: IS_UNUSED_PKG_DELETED as true");
        // Written after the loop whatever each uninstall did, because deletePackage catches and
        // prints its exceptions instead of passing them on.
        putPref(Constants.IS_UNUSED_PKG_DELETED , "true", context);
    }

    /**
     * The reflective exceptions and SecurityException thrown by ApplicationManager are caught and
     * only printed, so one failed uninstall does not stop the caller's loop.
     */
    private static void deletePackage(Context context, String packageName) {
        Log.d(TAG, "delete Package : " + packageName);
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

    public static boolean isSupportKidsWorld(Context context) {
        boolean result = false;
        // toUpperCase below makes the match case-insensitive, e.g. "korea" matches; the "Unknown"
        // default matches no region.
        String countryCode = SystemProperties.get("ro.csc.country_code", "Unknown");
        Log.d(TAG, "isSupportKidsWorld() : countryCode : " + countryCode );

        // Tablets are ruled out before the country is checked.
        if (isTablet(context)) {
            result = false;
        } else {
            if ("KOREA".equals(countryCode.toUpperCase())) {
                result = true;
            }
        }

        return result;
    }

    public static boolean isSupportKidsTime(Context context) {
        boolean result = false;
        String countryCode = SystemProperties.get("ro.csc.country_code", "Unknown");
        Log.d(TAG, "isSupportKidsTime() : countryCode : " + countryCode );

        if (isTablet(context)) {
            result = false;
        } else {
            // Any one of these eight country names on a non-tablet enables KidsTime.
            if ("MALAYSIA".equals(countryCode.toUpperCase())
                    || "PHILIPPINES".equals(countryCode.toUpperCase())
                    || "SINGAPORE".equals(countryCode.toUpperCase())
                    || "THAILAND".equals(countryCode.toUpperCase())
                    || "TAIWAN".equals(countryCode.toUpperCase())
                    || "VIETNAM".equals(countryCode.toUpperCase())
                    || "AUSTRALIA".equals(countryCode.toUpperCase())
                    || "NEW ZEALAND".equals(countryCode.toUpperCase())) {

                result = true;
            }
        }

        return result;
    }

    public static boolean isSupportLego() {
        boolean result = false;
        String countryCode = SystemProperties.get("ro.csc.country_code", "Unknown");
        Log.d(TAG, "isSupportLego() : countryCode : " + countryCode);

        // Unlike the two methods above, this method and isSupportPBS take no Context and apply no
        // tablet check.
        if("FRANCE".equals(countryCode.toUpperCase())
                || "UK & IRE".equals(countryCode.toUpperCase())
                || "GERMANY".equals(countryCode.toUpperCase())
                || "SPAIN".equals(countryCode.toUpperCase())
                || "ITALY".equals(countryCode.toUpperCase())) {

            result = true;
        }
        return result;
    }

    public static boolean isSupportPBS() {
        boolean result = false;
        String countryCode = SystemProperties.get("ro.csc.country_code", "Unknown");
        Log.d(TAG, "isSupportPBS() : countryCode : " + countryCode);

        if("USA".equals(countryCode.toUpperCase())) {
            result = true;
        }
        return result;
    }

    public static void putPref(final String key, final String value, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key,value);
        // commit writes to storage synchronously before it returns.
        editor.commit();
    }

    private static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
