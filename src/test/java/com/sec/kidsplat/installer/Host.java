/*
 * Plays the device's side for the installer under Robolectric, and its helpers are statically
 * imported by the tests. The constructor grants READ_PHONE_STATE, connects Wi-Fi, enables mobile
 * data and registers a session callback. That callback records each finished package in installed,
 * then installs it at the catalogue's version so later checks see it as current. launch and start
 * record every activity controller so that stop can destroy those still alive. The static helpers
 * find dialogs and buttons and pump the main looper while the app's background threads work.
 */
package com.sec.kidsplat.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

/**
 * The host's part, as a device would do it: network state, the granted permission, packages that
 * the package installer finishes, the store stand-in, and waiting for the app's threads.
 */
class Host {
    /**
     * apk/ holds files named package_versionCode.apk. tls.p12 is the key store passed to the store
     * server.
     */
    static final File STORE = new File("target/store");

    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    /** Packages in the order the package installer finished them. */
    final List<String> installed = new ArrayList<>();
    StoreServer store;
    private final List<ActivityController<?>> started = new ArrayList<>();

    Host() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        network(true, false, false);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the default data subscription to this same manager, so code that asks for a
        // per-subscription TelephonyManager sees the state the tests set.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        shadowOf(tm).setDataEnabled(true);
        final PackageInstaller installer = pm.getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) {
                // The name comes from the session params, which ApplicationManager sets from the
                // archive. Reinstalling at the catalogue version makes a later update check treat
                // the package as current.
                String pkg = installer.getSessionInfo(id).getAppPackageName();
                installed.add(pkg);
                install(pkg, storeVersion(pkg));
            }
        });
    }

    /**
     * Returns this so a Host can be built and started in one expression. Tests stop the old store
     * before starting another.
     */
    Host startStore(File catalogue) throws Exception {
        store = new StoreServer(catalogue, new File(STORE, "tls.p12")).start();
        return this;
    }

    /** Ends the test's activities, as leaving them would, and the store. */
    void stop() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        if (store != null) {
            store.stop();
        }
    }

    /**
     * Takes the first file named pkg_ and reads the digits after its last underscore and before
     * .apk. For example, HOME_300000000.apk gives 300000000. Returns 0 when no file matches.
     */
    static int storeVersion(String pkg) {
        for (String name : new File(STORE, "apk").list()) {
            if (name.startsWith(pkg + "_")) {
                return Integer.parseInt(name.replaceAll(".*_(\\d+)\\.apk", "$1"));
            }
        }
        return 0;
    }

    /**
     * Adds or replaces the package in the shadow PackageManager with only a name and a
     * versionCode.
     */
    void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(pm).installPackage(info);
    }

    /**
     * Wi-Fi and mobile are set independently, and the roaming flag is set only on the mobile
     * entry.
     */
    void network(boolean wifi, boolean mobile, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        NetworkInfo m = info(ConnectivityManager.TYPE_MOBILE, mobile);
        m.setRoaming(roaming);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
    }

    /**
     * Connected maps to CONNECTED and anything else to DISCONNECTED. Subtype 0 and available true
     * are used in both cases.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    /** Starts the installer from its launcher entry, the `.StartActivity` alias. */
    ActivityController<BaseActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Uses the first launcher activity that the packaged manifest resolves, so the intent
        // carries the alias name as a real launch would.
        String alias = pm.queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        return start(Robolectric.buildActivity(BaseActivity.class, launcher.setClassName(app, alias)));
    }

    <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> c) {
        // Recorded before setup, so stop can end the activity even if the test never does. setup
        // runs create, start, postCreate, resume and visible.
        started.add(c);
        return c.setup();
    }

    /**
     * Delivers a broadcast to the receivers that the packaged manifest registers for it, as the
     * system does (Robolectric's own delivery leaves out the filters' data schemes).
     */
    void deliver(Intent intent) throws Exception {
        // Builds each receiver with its no-argument constructor and calls onReceive directly on
        // the calling thread.
        for (android.content.pm.ResolveInfo ri : pm.queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(ri.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(BooleanSupplier condition) {
        // Fails with an AssertionError after 30 seconds. Between polls it idles the main looper so
        // posted work runs, and sleeps 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final state change posted, before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest shown dialog with this title (an AlertDialog), or with this message (a ProgressDialog). */
    static AlertDialog dialog(int textId) {
        String text = RuntimeEnvironment.getApplication().getString(textId);
        AlertDialog found = null;
        // Keeps the last match, so a dialog shown again returns its newest instance, and null if
        // none matches. A ProgressDialog's private mMessage is read by reflection. The cast works
        // because ProgressDialog extends AlertDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog ? text.equals(String.valueOf((Object) ReflectionHelpers.getField(d, "mMessage")))
                    : d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the button's listener and anything it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(BaseActivity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static Button button(BaseActivity a) {
        return a.findViewById(R.id.button_install);
    }
}
