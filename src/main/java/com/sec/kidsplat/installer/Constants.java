/*
 * Shared codes and keys for the installer: numeric install results, numeric download and install
 * status codes, string keys that tag status, size, progress, command and error values, and
 * preference keys recording which dialogs were shown and whether unused packages were deleted.
 */
package com.sec.kidsplat.installer;

public class Constants {

    public static final String VERSION_CODE = "version code of the app";

    /**
     * Install results: -1 means not yet checked, 0 failed and 1 succeeded; the status codes below
     * each have a distinct value from 0 to 9.
     */
    static final int INSTALL_RESULT_NOT_CHECKED = -1;
    static final int INSTALL_RESULT_FAILED = 0;
    static final int INSTALL_RESULT_SUCCESSED = 1;
    static final int STATUS_DOWNLOADING = 0;
    static final int STATUS_DOWNLOADED = 1;
    static final int STATUS_INSTALLING = 2;
    static final int STATUS_INSTALLED = 3;
    static final int STATUS_DOWNLOAD_FAIL = 4;
    static final int STATUS_INSTALL_FAIL = 5;
    static final int STATUS_REQUEST_DOWNLOAD = 6;
    static final int STATUS_NETWORK_ERROR = 7;
    static final int STATUS_DOWNLOADED_ALL_COMPLETED = 8;
    static final int STATUS_SIGNATURE_FAIL = 9;
    static final String STATUS = "DOWNLOAD_STATUS";
    static final String APK_SIZE = "APK_SIZE";
    static final String DOWNLOAD_RATIO = "DOWNLOAD_RATIO";
    static final String RATIO = "DOWNLOA_RATIO";
    static final String PROGRESSUPDATE = "DOWNLODING_PROGRESS_UPDATE";
    static final String MESSAGE_CMD = "MESSAGE_CMD";
    static final String RETURNCODE_ERROR = "RETURNCODE_ERROR";

    static final String IS_DATA_USING_DIALOG_SHOW = "IS_DATA_USING_DIALOG_SHOW";
    static final String IS_ROAMING_USING_DIALOG_SHOW = "IS_ROAMING_USING_DIALOG_SHOW";
    static final String IS_USER_INFO_DIALOG_SHOW = "IS_USER_INFO_DIALOG_SHOW";
    static final String IS_CHINA_USING_DIALOG_SHOW = "IS_CHINA_USING_DIALOG_SHOW";
    /**
     * InstallerUtilities.deleteUnusedKidsModePackage stores this key as the string "true" in the
     * default shared preferences after its delete pass.
     */
    public static final String IS_UNUSED_PKG_DELETED = "IS_UNUSED_PKG_DELETED";

}
