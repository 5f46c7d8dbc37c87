/*
 * Builds the installer's configuration from device state and a bundled XML resource, and offers
 * small static device and UI helpers. getStubAppConfig creates a Config, whose constructor sets up
 * empty lists, then calls setPackageNameList. That method picks the package and app name arrays
 * from the sales code, voice capability and InstallerUtilities checks, and sizes the per-package
 * status lists. Parsing R.xml.config then fills in the URLs, the stub APK name and the image
 * count. The static helpers answer separate questions: whether a package is installed, the sales
 * code, telephony, data roaming, and which typeface to apply to a TextView.
 */
package com.sec.kidsplat.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class StubAppConfig {

    private static final String TAG = "KidsPlatformStub";

    private static final String TAG_ELEMENT_DOWNLOAD_APP_URL = "DownloadAppUrl";
    private static final String TAG_ELEMENT_CHECK_APPSIZE_URL = "CheckAppSizeUrl";
    private static final String TAG_ELEMENT_CHECK_CTC_URL = "CheckCtcUrl";
    private static final String TAG_ELEMENT_APPINFOIMAGE_CNT = "AppInfoImageCnt";
    private static final String TAG_ELEMENT_STUBAPK = "StubApk";

    private static final String TAG_ATTR_NAME = "name";
    private static final String STR_UNKNOWN_TYPEFACE = "Unknown `typeface` attribute value ";

    /**
     * Typeface selectors for setFont. Values 0 to 4 and 6 each map to a font family and style
     * there; ROBOTO_BLACK (5) has no case of its own and throws like an unknown value.
     */
    public static final int ROBOTO_BLACK    = (5);

    public static final int ROBOTO_BOLD     = (4);

    public static final int ROBOTO_MEDIUM   = (3);

    public static final int ROBOTO_REGULAR  = (2);

    public static final int ROBOTO_LIGHT    = (1);

    public static final int ROBOTO_THIN     = (0);

    public static final int ROBOTO_LIGHT_DEFAULT = (6);

    /**
     * Returns true only when PackageManager can resolve the package; NameNotFoundException is
     * logged and turned into false.
     */
    public static boolean hasPackage(Context c, String pkg) {

        PackageManager pm = c.getPackageManager();
        try {
            pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Package not found : " + pkg);
        }
        return false;
    }

    /**
     * Tries ro.csc.sales_code first and falls back to ril.sales_code only when the first is null
     * or empty. If reading throws, the failure is logged and whatever value was already held is
     * returned: "" at the start, or the first property's value.
     */
    public static String readSalesCode(){
        String sales_code = "";
        try {
            sales_code = SystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(sales_code)) {
                sales_code = SystemProperties.get("ril.sales_code");
            }
        } catch(Exception e) {
            Log.d(TAG, "readSalesCode failed");
        }
        return sales_code;
    }

    /**
     * Must be called on a StubAppConfig instance, because Config is an inner class. The package
     * lists are chosen before parsing begins, so they come from device state and string arrays,
     * not from the XML. Parse errors are caught and printed, and the partly filled Config is still
     * returned; the parser is closed in every case.
     */
    public Config getStubAppConfig(Context context) {
        Config config = new Config();
        XmlResourceParser parser = context.getResources().getXml(R.xml.config);
        config.setPackageNameList(context);
        // Remembers the name of the most recent start tag, so the following TEXT event can be
        // matched to its element; END_TAG does not clear it.
        String tag = null;
        try {
            while (true) {
                // Advances first and then reads the event type, so the START_DOCUMENT event that
                // the parser starts on is skipped.
                parser.next();
                int event = parser.getEventType();
                switch (event) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    // Only the "name" attribute matters; the loop stops at the first match, so a
                    // repeated name attribute would not overwrite it.
                    if(TAG_ELEMENT_STUBAPK.equals(tag)) {
                        // retrieve the stub apk name from the "name" attribute of <StubApk>
                        int attrCount = parser.getAttributeCount();
                        String attrName, attrValue;
                        for(int i = 0; i < attrCount; i++) {
                            attrName = parser.getAttributeName(i);
                            attrValue = parser.getAttributeValue(i);
                            if(TAG_ATTR_NAME.equals(attrName)) {
                                config.setAppName(attrValue);
                                break;
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    if(TAG_ELEMENT_CHECK_APPSIZE_URL.equals(tag)) {
                        if(config != null) {
                            config.setCheckSizeAppUrl(parser.getText());
                        }
                    } else if(TAG_ELEMENT_DOWNLOAD_APP_URL.equals(tag)) {
                        if(config != null) {
                            config.setDownloadUrl(parser.getText());
                        }
                    } else if(TAG_ELEMENT_CHECK_CTC_URL.equals(tag)) {
                        if(config != null) {
                            config.setCheckCtcUrl(parser.getText());
                        }
                    } else if(TAG_ELEMENT_APPINFOIMAGE_CNT.equals(tag)) {
                        if(config != null) {
                            // A non-numeric value makes parseInt throw NumberFormatException.
                            // Neither catch clause below handles it, so it leaves this method
                            // after the finally block closes the parser.
                            config.setAppInfoImageCnt(Integer.parseInt(parser.getText()));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                // Checked after the switch, because END_DOCUMENT has no case; this is the loop's
                // normal exit.
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return config;
    }

    /**
     * False when no telephony service is returned or the phone type is PHONE_TYPE_NONE; any other
     * phone type counts as voice capable.
     */
    public static boolean isVoiceCapable(Context context) {
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony != null && telephony.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Inner (non-static) class, so each instance is tied to a StubAppConfig. Its lists are
     * index-aligned: entry i of every list describes the package at index i of packageNameList.
     */
    class Config {
        private static final int DEFAULT_IMAGE_CNT = 3;

        private String packageName;
        private String appName;
        private String downloadUrl;
        private String checkSizeAppUrl;

        private String legoSignature;
        private String worldSignature;
        private String pbsSignature;
        private String storeStignature;
        private String timeSignature;
        private String signature;
        private String checkCtcUrl;

        /**
         * Starts at DEFAULT_IMAGE_CNT (3) and keeps it unless the XML supplies AppInfoImageCnt.
         */
        private int appInfoImageNb = DEFAULT_IMAGE_CNT;


        private double totalSize = 0.0;

        /**
         * Per-package status lists, filled by setPackageNameList with true, 0.0 and 0 for each
         * package. They are public so callers can update entries by package index.
         */
        public List<Boolean> needToBeUpdatedAppList;
        public List<Double> packageSizeList;
        public List<Integer> updateAvailable;

        /**
         * The constructor replaces these with empty ArrayLists; setPackageNameList later swaps in
         * lists built from string arrays.
         */
        private List<String> packageNameList;
        private List<String> appNameList;
        /**
         * Both flags start false in the constructor.
         */
        public boolean mIsUpdateMode;
        public boolean mIsNeedUpdateKidsMode;

        public String getStoreSignature() {
            return storeStignature;
        }

        public void setStoreSignature(String storeStignature) {
            this.storeStignature = storeStignature;
        }

        public String getTimeSignature() {
            return timeSignature;
        }

        public void setTimeSignature(String timeSignature) {
            this.timeSignature = timeSignature;
        }

        public String getWorldSignature() {
            return worldSignature;
        }

        public void setWorldSignature(String worldSignature) {
            this.worldSignature = worldSignature;
        }

        public String getLegoSignature() {
            return legoSignature;
        }

        public void setLegoSignature(String legoSignature) {
            this.legoSignature = legoSignature;
        }

        public String getPbsSignature() {
            return pbsSignature;
        }

        public void setPbsSignature(String pbsSignature) {
            this.pbsSignature = pbsSignature;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public int getAppInfoImageCnt() {
            return appInfoImageNb;
        }

        public void setAppInfoImageCnt(int nb) {
            appInfoImageNb = nb;
        }

        public String getCheckSizeAppUrl() {
            return checkSizeAppUrl;
        }

        public void setCheckSizeAppUrl(String checkSizeAppUrl) {
            this.checkSizeAppUrl = checkSizeAppUrl;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getCheckCtcUrl() {
            return checkCtcUrl;
        }

        public void setTotalSize(double size) {
            totalSize = size;
        }

        public double getTotalSize() {
            return totalSize;
        }

        public void setCheckCtcUrl(String checkCtcUrl) {
            this.checkCtcUrl = checkCtcUrl;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Counts packageNameList, so it returns 0 until setPackageNameList has run.
         */
        public int getAppCount() {
            return packageNameList.size();
        }

        /**
         * @param name The package string
         * @return the package index in the package name list
         */
        public int getPackageIndex(String name) {
            // List.indexOf returns the first match, or -1 when the name is absent; callers must
            // check for -1 before using the index in the parallel lists.
            int index = packageNameList.indexOf(name);
            Log.d(TAG, "getPackageIndex() : " + index);
            return index;
        }

        /**
         * Reads only ro.csc.sales_code, without readSalesCode's ril.sales_code fallback. "CHM"
         * chooses between two no-kids-apps arrays by voice capability alone. Any other code checks
         * KidsTime, then Lego, then PBS, in that order, within the call or nocall family, and the
         * first supported one wins. The package and app name arrays are always chosen together in
         * the same branch.
         */
        public void setPackageNameList(Context context) {
            Log.d(TAG, "setPackageNameList()");

            Boolean isCallAvailable = isVoiceCapable(context);
            Log.d(TAG, "isCallAvailable() : " + isCallAvailable);

            String mSalesCode = SystemProperties.get("ro.csc.sales_code");
            if ("CHM".equals(mSalesCode)) {
                if (isCallAvailable) {
                    packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nokidsapps));
                    appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nokidsapps));
                    Log.d(TAG, "setPackageNameList() : call nokidsapps");
                } else {
                    packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nocall_nokidsapps));
                    appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nocall_nokidsapps));
                    Log.d(TAG, "setPackageNameList() : nocall nokidsapps");
                }
            } else {
                if (isCallAvailable) {
                    if (InstallerUtilities.isSupportKidsTime(context)) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_kidstime));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_kidstime));
                        Log.d(TAG, "setPackageNameList() : call : kidstime");
                    } else if (InstallerUtilities.isSupportLego()) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_lego));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_lego));
                        Log.d(TAG, "setPackageNameList() : call : lego");
                    } else if (InstallerUtilities.isSupportPBS()) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_pbs));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_pbs));
                        Log.d(TAG, "setPackageNameList() : call : PBS");
                    } else {
                        packageNameList = Arrays.asList (
                                context.getResources().getStringArray(R.array.kidsplatform_package_name_list));
                        appNameList = Arrays.asList (
                                context.getResources().getStringArray(R.array.kidsplatform_app_name_list));
                        Log.d(TAG, "setPackageNameList() : call");
                    }
                } else {
                    if (InstallerUtilities.isSupportKidsTime(context)) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nocall_kidstime));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nocall_kidstime));
                        Log.d(TAG, "setPackageNameList() : nocall : kidstime");
                    } else if (InstallerUtilities.isSupportLego()) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nocall_lego));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nocall_lego));
                        Log.d(TAG, "setPackageNameList() : nocall : lego");
                    } else if (InstallerUtilities.isSupportPBS()) {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nocall_pbs));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nocall_pbs));
                        Log.d(TAG, "setPackageNameList() : nocall : PBS");
                    } else {
                        packageNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_package_name_list_nocall));
                        appNameList = Arrays.asList (
                            context.getResources().getStringArray(R.array.kidsplatform_app_name_list_nocall));
                        Log.d(TAG, "setPackageNameList() : nocall");
                    }
                }
            }
            if (InstallerUtilities.isSupportKidsWorld(context)) {
                Log.d(TAG, "add KidsWorld to the pkg list");
                // Arrays.asList returns a fixed-size list whose add throws
                // UnsupportedOperationException, so both lists are copied into ArrayLists before
                // the extra entry is appended.
                packageNameList = new ArrayList<String>(packageNameList);
                packageNameList.add("com.bluepin.kidsworldkrinkidsmode");
                appNameList = new ArrayList<String>(appNameList);
                appNameList.add("kidsworldkrinkidsmode");
            }

            // Adds one default status entry per package to each parallel list. For example, a
            // 4-entry array plus the KidsWorld entry gives 5 packages, so each list gains 5
            // entries. The lists are appended to, not cleared, so calling this method a second
            // time would leave them twice as long as packageNameList.
            for (int i = 0; i < packageNameList.size(); i++) {
                needToBeUpdatedAppList.add(true);
                packageSizeList.add(0.0);
                updateAvailable.add(0);
            }
        }

        /**
         * Creates mutable, empty lists so setPackageNameList can append the per-package defaults;
         * the status lists it appends to must exist before that call.
         */
        public Config() {
            packageNameList = new ArrayList<String>();
            appNameList = new ArrayList<String>();
            needToBeUpdatedAppList = new ArrayList<Boolean>();
            packageSizeList = new ArrayList<Double>();
            updateAvailable = new ArrayList<Integer>();
            mIsUpdateMode = false;
            mIsNeedUpdateKidsMode = false;
        }

        /**
         * Returns null, with a log line, when the index is at or past the end. For a list of 5,
         * index 5 yields null, while a negative index is not checked and List.get throws
         * IndexOutOfBoundsException.
         */
        public String getPackageNameList(int index) {
            String Packagename = null;
            if (index >= packageNameList.size()) {
                Log.d(TAG, "getPackageNameList(), index is wrong");
            } else {
                Packagename = packageNameList.get(index);
            }
            return Packagename;
        }

        /**
         * Same bounds handling as getPackageNameList, applied to appNameList.
         */
        public String getAppNameList(int index) {
            String AppName = null;
            if (index >= appNameList.size()) {
                Log.d(TAG, "getAppNameList(), index is wrong");
            } else {
                AppName = appNameList.get(index);
            }
            return AppName;
        }

        /**
         * Membership test on the chosen package list only; whether the package is actually
         * installed is a separate check done by hasPackage.
         */
        public boolean hasPackageInInstallList(String pkg) {
            if (!packageNameList.contains(pkg)) {
                Log.d(TAG, "hasPackageInInstallList return false : " + pkg);
                return false;
            }
            return true;
        }
    }

    /**
     * Set a typeface on the given text view; does nothing if textView is null.
     *
     * @param textView The view to update
     * @param typeface One of the {@link StubAppConfig}* values
     * @throws IllegalArgumentException if the given typeface value is
     *         unsupported
     */
    public static void setFont(TextView textView, int typeface) {
        if (textView == null) {
            return;
        }

        // Declared final and assigned in each case that does not throw, so the compiler guarantees
        // tf is set before setTypeface.
        final Typeface tf;
        switch (typeface) {
            case ROBOTO_THIN:
                tf = FontCache.get("sans-serif-thin", Typeface.NORMAL);
                break;
            case ROBOTO_REGULAR:
                tf = FontCache.get("sans-serif", Typeface.NORMAL);
                break;
            case ROBOTO_BOLD:
                tf = FontCache.get("sans-serif", Typeface.BOLD);
                break;
            case ROBOTO_LIGHT:
                // ROBOTO_LIGHT and ROBOTO_MEDIUM share the sec-roboto-light family and differ only
                // in style, NORMAL versus BOLD.
                tf = FontCache.get("sec-roboto-light",
                        Typeface.NORMAL);
                break;
            case ROBOTO_MEDIUM:
                tf = FontCache.get("sec-roboto-light", Typeface.BOLD);
                break;
            case ROBOTO_LIGHT_DEFAULT:
                tf = FontCache.get("roboto-light", Typeface.NORMAL);
                break;
            // Listed beside default, so ROBOTO_BLACK (5) throws the same IllegalArgumentException
            // as an out-of-range value such as 7.
            case ROBOTO_BLACK:
            default:
                throw new IllegalArgumentException(STR_UNKNOWN_TYPEFACE
                        + typeface);
        }

        textView.setTypeface(tf);
    }

    /**
     * Treats any stored value above 0 as enabled. A missing setting throws
     * SettingNotFoundException, which is logged, and the method returns false.
     */
    public static boolean getDataRoamingEnabled(Context context) {
        boolean dataRoamingEnabled = false;
        try {
            dataRoamingEnabled = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.DATA_ROAMING) > 0;
        } catch (Settings.SettingNotFoundException ex) {
            Log.e(TAG, "getDataRoamingEnabled(context) : " + ex.getMessage());
        }

        return dataRoamingEnabled;
    }

}
