/*
 * Installs an APK by streaming it into a PackageInstaller session, and removes a package by
 * calling PackageManager.deletePackage through reflection. The constructor looks up that delete
 * method once. setOnInstalledPackaged must be called before installPackage, because both the
 * session callback and the IOException path report through that listener. An install reports its
 * result later, on the main thread, when the session with the matching id finishes. An uninstall
 * only logs its return code.
 */
package com.sec.kidsplat.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Installs an APK file through a PackageInstaller session and uninstalls a package through the
 * system-only PackageManager.deletePackage; the install outcome goes to the OnInstalledPackaged
 * listener.
 */
public class ApplicationManager {
    private static final String TAG = "ApplicationManager";
    private static final String ACTION_INSTALL_COMMIT = "com.sec.kidsplat.installer.INSTALL_COMMIT";

    private Context mContext;
    private PackageManager mPm;
    /**
     * Looked up once in the constructor. If the PackageManager class has no public
     * deletePackage(String, IPackageDeleteObserver, int), the constructor throws
     * NoSuchMethodException and no instance is made.
     */
    private Method mDeleteMethod;
    private OnInstalledPackaged mOnInstalledPackaged;

    public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException {
        mContext = context;
        mPm = context.getPackageManager();
        mDeleteMethod = mPm.getClass().getMethod("deletePackage", String.class,
                IPackageDeleteObserver.class, int.class);
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        mOnInstalledPackaged = onInstalledPackaged;
    }

    public void installPackage(String apkPath) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        final PackageInstaller installer = mPm.getPackageInstaller();
        // When the archive cannot be parsed, getPackageArchiveInfo returns null. The path itself
        // is then used as the package name, both in the session params and in the listener report.
        PackageInfo info = mPm.getPackageArchiveInfo(apkPath, 0);
        final String packageName = info != null ? info.packageName : apkPath;
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        try {
            final int sessionId = installer.createSession(params);
            // The callback is registered before the session is written and committed, so the
            // finish cannot arrive unobserved. Its main-looper Handler makes the listener run on
            // the main thread.
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int id) {}
                @Override public void onBadgingChanged(int id) {}
                @Override public void onActiveChanged(int id, boolean active) {}
                @Override public void onProgressChanged(int id, float progress) {}

                @Override
                public void onFinished(int id, boolean success) {
                    // The installer reports finishes of every session to a registered callback, so
                    // finishes of other session ids are ignored.
                    if (id != sessionId) {
                        return;
                    }
                    // Unregistering on the first matching finish stops one callback per install
                    // from piling up on the shared installer.
                    installer.unregisterSessionCallback(this);
                    // The boolean outcome maps onto PackageManager codes: true gives
                    // INSTALL_SUCCEEDED and false gives INSTALL_FAILED_INTERNAL_ERROR.
                    mOnInstalledPackaged.packageInstalled(packageName, success
                            ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                }
            }, new Handler(Looper.getMainLooper()));
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apkPath);
            // The whole APK goes into one session entry named base.apk. A length of -1 means the
            // size is not declared in advance.
            OutputStream out = session.openWrite("base.apk", 0, -1);
            byte[] buffer = new byte[65536];
            int len;
            // read returns -1 at end of file, which ends the loop. Each pass copies at most 64
            // KiB.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // fsync runs before close so that every written byte is persisted into the session
            // before the commit.
            session.fsync(out);
            out.close();
            in.close();
            // The session id is used as the request code, so each install gets its own
            // PendingIntent for the commit-status broadcast.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, sessionId,
                    new Intent(ACTION_INSTALL_COMMIT), 0);
            session.commit(pi.getIntentSender());
            session.close();
        } catch (IOException e) {
            Log.e(TAG, "installPackage failed : " + apkPath, e);
            // An I/O failure while creating, writing or committing is reported at once, with the
            // same internal-error code the callback uses for failure.
            mOnInstalledPackaged.packageInstalled(packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    public void uninstallPackage(String packageName) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Flags are 0. The observer only logs the name and return code, so the caller gets no
        // result back.
        mDeleteMethod.invoke(mPm, packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int returnCode) {
                Log.d(TAG, "packageDeleted : " + name + " returnCode " + returnCode);
            }
        }, 0);
    }
}
