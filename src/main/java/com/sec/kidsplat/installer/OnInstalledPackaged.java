/*
 * Callback reporting an installed package's name and the install's return code.
 */
package com.sec.kidsplat.installer;

public interface OnInstalledPackaged {
    public void packageInstalled(String packageName, int returnCode);
}
