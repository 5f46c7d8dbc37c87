/*
 * Runs the installer's system-started parts under Robolectric and checks what they do to device
 * state: package removals and uninstalls, the kids_home_mode system setting, broadcasts sent,
 * activities and services started, widget views and the enabled state of the StartActivity entry
 * component. Each test gets a fresh Host from setUp, installs packages and delivers broadcasts
 * through it, and stops it in tearDown. Delayed work is moved forward by idling the main looper
 * for set durations. Uninstalls only take effect once the shadow PackageManager's pending
 * uninstall callbacks run, so the removal tests idle past the delay and run those callbacks before
 * checking packages.
 */
package com.sec.kidsplat.installer;

import static com.sec.kidsplat.installer.Host.*;
import static com.sec.kidsplat.installer.InstallerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.kidsplat.installer.service.KidsModeUpdateService;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The parts that the system starts: receivers, the update service, the widget, the entry switch. */
@RunWith(RobolectricTestRunner.class)
public class SystemPartsTest {
    /**
     * Created anew in setUp for each test and stopped in tearDown; the tests reach the
     * application, its PackageManager and the store through it.
     */
    private Host host;
    /**
     * Resolver of the test application, used to write the kids_home_mode system setting that the
     * code under test reacts to and to read the value it writes back.
     */
    private ContentResolver cr;

    @Before
    public void setUp() {
        host = new Host();
        cr = host.app.getContentResolver();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so whatever the Host started is stopped before
        // the next test.
        host.stop();
    }

    private void removed(String pkg) throws Exception {
        // The package leaves the shadow PackageManager before the broadcast goes out, so a
        // receiver that looks it up already finds it gone.
        shadowOf(host.pm).removePackage(pkg);
        host.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        // Only 500 ms pass here. In the first test the follow-up uninstall has not happened by
        // this point and has happened 600 ms later, so callers idle further before they check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Checks through StubAppConfig whether the package is currently installed in the application
     * under test.
     */
    private static boolean has(String pkg) {
        return StubAppConfig.hasPackage(RuntimeEnvironment.getApplication(), pkg);
    }

    @Test
    public void removingAKidsModePackageUninstallsTheRestASecondLater() throws Exception {
        // Start from a full kids mode set: HOME at the store's version plus PHONE and APPS, with
        // kids mode switched on.
        host.install(HOME, storeVersion(HOME));
        host.install(PHONE, 1);
        host.install(APPS, 1);
        Settings.System.putInt(cr, "kids_home_mode", 1);
        removed(APPS);
        // APPS is installed again within the delay, as an update would do. After a further second
        // and the pending callbacks, nothing else has been removed.
        host.install(APPS, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Uninstalls requested from the PackageManager only complete when these callbacks run;
        // without this line the package checks would not reflect a requested uninstall.
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertTrue(has(HOME) && has(PHONE));

        removed(APPS);
        // Half a second after the second removal, nothing has been uninstalled yet.
        assertTrue(has(HOME));
        // Another 600 ms brings the total to 1100 ms. HOME and PHONE are then gone, and
        // kids_home_mode has been written back to 0; the -1 default would show it was never
        // written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertFalse(has(HOME) || has(PHONE));
        assertEquals(0, Settings.System.getInt(cr, "kids_home_mode", -1));
    }

    @Test
    public void legacyPackagesCountOnlyWithAnOldKidsHomeAndItsRemovalReenablesTheEntry() throws Exception {
        String legacy = "com.sec.kidsplat.legacyhome";
        String legacyMedia = "com.sec.kidsplat.legacymedia";
        host.install(HOME, storeVersion(HOME));
        host.install(PHONE, 1);
        // With HOME at its store version, removing this package starts no uninstall: HOME and
        // PHONE are both still there 1500 ms later.
        host.install(legacy, 1);
        removed(legacy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertTrue(has(HOME) && has(PHONE));

        ComponentName entry = new ComponentName(host.app, "com.sec.kidsplat.installer.StartActivity");
        // The entry is disabled first, so the check below can only pass if HOME's removal enables
        // it again.
        host.pm.setComponentEnabledSetting(entry, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        host.install(legacy, 1);
        host.install(legacyMedia, 1);
        // Removing HOME enables the entry again within the 500 ms that removed() idles.
        removed(HOME);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.pm.getComponentEnabledSetting(entry));
        removed(legacy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(host.pm).doPendingUninstallCallbacks();
        // HOME's removal is now 2000 ms old and the legacy removal 1500 ms. This checks the end
        // state, with PHONE and legacyMedia uninstalled, without telling which removal led to it.
        assertFalse(has(PHONE) || has(legacyMedia));
    }

    @Test
    public void oldKidsHomeStartsTheUpdateServiceWhichExitsKidsModeThenStartsTheInstaller() throws Exception {
        Intent change = new Intent("com.android.launcher.action.KIDS_HOME_MODE_CHANGE");
        host.deliver(change);
        host.install(HOME, 200000000);
        host.deliver(change);
        // This one null check covers both earlier deliveries, with no HOME and with HOME at
        // 200000000, because Robolectric keeps started services queued until they are read.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.install(HOME, 150000000);
        // With HOME at 150000000 the same broadcast starts KidsModeUpdateService, so whether the
        // service starts depends on HOME's version code.
        host.deliver(change);
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals("com.sec.kidsplat.installer.service.KidsModeUpdateService", service.getComponent().getClassName());

        // Kids mode is on when the service is created, so the service must ask to leave it before
        // it starts the installer.
        Settings.System.putInt(cr, "kids_home_mode", 1);
        ServiceController<KidsModeUpdateService> c = Robolectric.buildService(KidsModeUpdateService.class, service).create();
        // Polled with waitFor rather than checked once after create(). The second recorded
        // broadcast must be the request to leave kids mode: a KIDS_HOME_MODE_CHANGE with kidsmode
        // false.
        waitFor(() -> shadowOf(host.app).getBroadcastIntents().size() >= 2);
        List<Intent> exits = shadowOf(host.app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.KIDS_HOME_MODE_CHANGE", exits.get(1).getAction());
        assertFalse(exits.get(1).getBooleanExtra("kidsmode", true));
        // Simulates the home leaving kids mode. After this, the service starts the installer with
        // isNeedUpdateKidsMode set and then stops itself.
        Settings.System.putInt(cr, "kids_home_mode", 0);
        waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        assertTrue(installer.getBooleanExtra("isNeedUpdateKidsMode", false));
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());

        // From here the store serves the apk folder. Its request log shows that nothing is fetched
        // before the user answers the update dialog.
        host.startStore(new File(STORE, "apk"));
        BaseActivity a = host.start(Robolectric.buildActivity(BaseActivity.class, installer)).get();
        assertTrue(host.store.requests.isEmpty());
        // Accepting the update dialog leads to the Update button being shown.
        click(dialog(R.string.update_kids_mode), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button(a).isShown());
        assertEquals("Update", button(a).getText().toString());
        // A second installer started from the same intent shows the dialog again, and declining it
        // finishes the activity.
        BaseActivity b = host.start(Robolectric.buildActivity(BaseActivity.class, installer)).get();
        click(dialog(R.string.update_kids_mode), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void kidsModeSwitchedBackOnWhileTheUpdateServiceRunsIsExitedAgain() {
        // Kids mode is on at creation, goes to 0 as the exit takes effect, then goes back to 1.
        // The broadcast count taken after that must grow, which shows the service sends another
        // exit request.
        Settings.System.putInt(cr, "kids_home_mode", 1);
        ServiceController<KidsModeUpdateService> c = Robolectric.buildService(KidsModeUpdateService.class).create();
        Settings.System.putInt(cr, "kids_home_mode", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Settings.System.putInt(cr, "kids_home_mode", 1);
        shadowOf(Looper.getMainLooper()).idle();
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        waitFor(() -> shadowOf(host.app).getBroadcastIntents().size() > sent);
        // Destroyed here because this test does not wait for the service to stop itself.
        c.destroy();
    }

    @Test
    public void widgetIconAndTapFollowKidsHome() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(KidsModeInstallerWidget.class, R.layout.widget_1x1);
        // Four cases: no HOME, then HOME upgraded in place to 20140000, 150000000 and 200000000.
        // For example, 150000000 still shows kids_mode_old but opens KidsHomeStartActivity, while
        // 20140000 opens KidsHome.
        int[] versions = {0, 20140000, 150000000, 200000000};
        int[] icons = {R.drawable.kids_mode_stub, R.drawable.kids_mode_old, R.drawable.kids_mode_old, R.drawable.kids_mode};
        String[] opened = {BaseActivity.class.getName(), HOME + ".KidsHome", HOME + ".KidsHomeStartActivity",
                HOME + ".KidsHomeStartActivity"};
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] > 0) {
                host.install(HOME, versions[i]);
            }
            widgets.getViewFor(id).findViewById(R.id.widget_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertEquals(opened[i], started.getComponent().getClassName());
            // The default is true only in the no-HOME case, so there the intent must carry
            // isUpdateMode explicitly as false; in the other cases the extra may be absent or
            // false.
            assertFalse(started.getBooleanExtra("isUpdateMode", versions[i] == 0));
            // The icon is checked only after an explicit widget update broadcast for this id, so
            // the provider's update handling is what redraws it.
            host.deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            ImageView icon = widgets.getViewFor(id).findViewById(R.id.image_noti);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void deniedPermissionClosesTheInstallerAndLaterStartsOpenThePermissionDialog() {
        // Denied up front, so launching the installer has to ask for READ_PHONE_STATE.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        String[] phone = {android.Manifest.permission.READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        BaseActivity a = host.launch().get();
        assertArrayEquals(phone, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Cleared so the null check below sees only activities started in reaction to the denial.
        shadowOf(host.app).clearNextStartedActivities();
        // On the first denial with request code 1, the installer finishes without opening
        // anything.
        a.onRequestPermissionsResult(1, phone, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        KidsPermissionDialog.deniedPermissions.clear(); // a later start, in a new process
        BaseActivity b = host.launch().get();
        shadowOf(host.app).clearNextStartedActivities();
        // With the static record cleared, the same denial opens KidsPermissionDialog instead. Its
        // intent is reused for each dialog below.
        b.onRequestPermissionsResult(1, phone, denied);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(KidsPermissionDialog.class.getName(), intent.getComponent().getClassName());

        // These registrations give the dialog a permission group to look up for READ_PHONE_STATE,
        // with its label and icon taken from the framework's own resources.
        android.content.res.Resources res = host.app.getResources();
        PermissionInfo permission = new PermissionInfo();
        permission.name = phone[0];
        permission.group = "android.permission-group.PHONE";
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = permission.group;
        group.packageName = "android";
        group.labelRes = res.getIdentifier("permgrouplab_phone", "string", "android");
        group.icon = res.getIdentifier("perm_group_phone_calls", "drawable", "android");
        shadowOf(host.pm).addPermissionInfo(permission);
        shadowOf(host.pm).addPermissionGroupInfo(group);
        // Lets the PackageManager return the group's label text for the android package.
        shadowOf(host.pm).addStringResource(group.packageName, group.labelRes, res.getString(group.labelRes));
        // Every way out of the dialog: its positive button, its negative button, cancelling it,
        // and the user leaving the activity.
        String[] exits = {"settings", "cancel", "back", "leave"};
        for (String exit : exits) {
            ActivityController<KidsPermissionDialog> c = host.start(Robolectric.buildActivity(KidsPermissionDialog.class, intent));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.findViewById(R.id.permission_list);
            // Only the first row is built and checked. It must show the registered group's label
            // and a non-null icon.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(res.getString(group.labelRes), ((TextView) row.findViewById(R.id.permission_text)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.permission_icon)).getDrawable());
            // Cleared each round, so get(0) below is the broadcast sent by this exit.
            shadowOf(host.app).clearBroadcastIntents();
            if (exit.equals("settings")) {
                click(dialog, DialogInterface.BUTTON_POSITIVE);
                Intent settings = shadowOf(host.app).getNextStartedActivity();
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            } else if (exit.equals("cancel")) {
                click(dialog, DialogInterface.BUTTON_NEGATIVE);
            } else if (exit.equals("back")) {
                dialog.cancel();
            } else {
                c.userLeaving();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Whichever way the dialog is left, it must send CLOSE_KIDS_MODE and finish; the exit
            // name serves as the failure message.
            assertEquals(exit, "com.sec.kidsplat.installer.CLOSE_KIDS_MODE",
                    shadowOf(host.app).getBroadcastIntents().get(0).getAction());
            assertTrue(exit, c.get().isFinishing());
        }
    }

    @Test
    public void leavingAfterAnInstallDisablesTheEntryButNotInUpdateModeOrWithoutKidsHome() {
        ComponentName entry = new ComponentName(host.app, "com.sec.kidsplat.installer.StartActivity");
        // Without HOME installed, leaving and tearing down the installer leaves the entry not
        // disabled.
        ActivityController<BaseActivity> withoutKidsHome = host.launch().userLeaving();
        withoutKidsHome.pause().stop().destroy();
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.pm.getComponentEnabledSetting(entry));

        host.install(HOME, storeVersion(HOME));
        // With HOME installed but isUpdateMode set, leaving again leaves the entry not disabled.
        Intent update = new Intent().setClassName(host.app, BaseActivity.class.getName()).putExtra("isUpdateMode", true);
        host.start(Robolectric.buildActivity(BaseActivity.class, update)).userLeaving().pause().stop().destroy();
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.pm.getComponentEnabledSetting(entry));

        // A normal launch with HOME installed: userLeaving alone disables the entry.
        ActivityController<BaseActivity> installed = host.launch();
        installed.userLeaving();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.pm.getComponentEnabledSetting(entry));
        // Resetting the entry to default shows that the rest of the teardown disables it again,
        // not only userLeaving.
        host.pm.setComponentEnabledSetting(entry, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        installed.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.pm.getComponentEnabledSetting(entry));
    }
}
