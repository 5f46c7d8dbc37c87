/*
 * Holds broadcast permission names; KidsPermissionDialog sends its close broadcast only to holders
 * of KIS_MODE_CLOSE_PERMISSION.
 */
package com.sec.kidsplat.installer;

public final class Manifest {
    public static final class permission {
        public static final String KIDS_HOME_MODE_CHANGE_PERMISSION = "com.sec.kidsplat.parentalcontrol.broadcast.KIDS_HOME_MODE_CHANGE_PERMISSION";
        public static final String KIS_MODE_CLOSE_PERMISSION = "com.sec.kidsplat.installer.broadcast.KIS_MODE_CLOSE_PERMISSION";
    }
}
