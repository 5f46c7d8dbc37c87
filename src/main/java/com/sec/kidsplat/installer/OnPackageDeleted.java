/*
 * Callback reporting a deleted package's name and the deletion's return code.
 */
package com.sec.kidsplat.installer;

public interface OnPackageDeleted {
    public void packageDeleted(String packageName, int returnCode);
}
