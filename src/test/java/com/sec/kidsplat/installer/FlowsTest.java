/*
 * Robolectric tests drive the installer's activity through Host against a local store server. They
 * cover the flows beyond a plain first install: cancel and resume of a download, update mode, the
 * offline causes and the network-error popup, store failures, charge warnings on mobile data and
 * roaming, and the China-region notices and server lookup. Each test gets a fresh Host whose store
 * serves target/store/apk, and tearDown destroys the activities and stops the store. Assertions
 * read the store's request log, Host.installed and the dialogs shown.
 */
package com.sec.kidsplat.installer;

import static com.sec.kidsplat.installer.Host.*;
import static com.sec.kidsplat.installer.InstallerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Update mode, cancel and resume, network and store errors, data charges and China models. */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    /**
     * Gives storeLackingAPackageShowsUnavailableDialogWhoseOkCloses a private catalogue directory,
     * which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().startStore(new File(STORE, "apk"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void cancelKeepsThePartialDownloadAndInstallResumesIt() throws Exception {
        // The latch holds the store's download until it counts down, so the download is still in
        // progress when cancel is pressed.
        host.store.hold = new CountDownLatch(1);
        BaseActivity a = host.launch().get();
        waitFor(() -> button(a).isShown());
        button(a).performClick();
        // The download goes to kidshome.apk in the activity's files directory. Waiting for a
        // non-zero length proves that some bytes arrived before the cancel.
        File partial = a.getFileStreamPath("kidshome.apk");
        waitFor(() -> partial.length() > 0);
        a.findViewById(R.id.button_cancel).performClick();
        assertTrue(button(a).isShown());
        // Releasing the latch and clearing hold lets the held request end and the resumed one run
        // unheld. The sleep gives the cancelled transfer time to stop before its length is
        // recorded.
        host.store.hold.countDown();
        host.store.hold = null;
        Thread.sleep(500);
        long kept = partial.length();
        // The kept length must lie strictly between zero and the size of the home package's file,
        // so it is a real partial download, and nothing may be installed yet.
        assertTrue(kept > 0 && kept < catalogueSize(HOME));
        assertTrue(host.installed.isEmpty());

        button(a).performClick();
        waitFor(() -> button(a).getText().toString().equals("Launch"));
        // Resumption is proven by the exact request line: the home APK URL with a Range start
        // equal to the kept length. For example, 1234 kept bytes give "bytes=1234-".
        assertTrue(host.store.requests.contains("http://localhost:18080/apk/" + HOME + "_300000000.apk bytes=" + kept + "-"));
        assertEquals(Arrays.asList(HOME, PHONE, APPS), host.installed);
    }

    private BaseActivity launchUpdateMode() {
        // Update mode comes from the isUpdateMode extra on an explicit intent to BaseActivity, not
        // from the launcher alias.
        Intent intent = new Intent().setClassName(host.app, BaseActivity.class.getName()).putExtra("isUpdateMode", true);
        return host.start(Robolectric.buildActivity(BaseActivity.class, intent)).get();
    }

    @Test
    public void updateModeFetchesAndInstallsOnlyOlderPackages() {
        // Versions are set against the catalogue: HOME equal, PHONE one lower and APPS one higher,
        // so only PHONE is older and should be fetched.
        host.install(HOME, storeVersion(HOME));
        host.install(PHONE, storeVersion(PHONE) - 1);
        host.install(APPS, storeVersion(APPS) + 1);
        host.install("com.sec.kidsplat.legacyhome", 1);
        // IS_UNUSED_PKG_DELETED is already true, so the legacy package must survive, as the
        // hasPackage check below shows.
        BaseActivity.putPref(Constants.IS_UNUSED_PKG_DELETED, "true", host.app);
        BaseActivity a = launchUpdateMode();
        waitFor(() -> button(a).isShown());
        assertNotNull(dialog(R.string.checking_for_updates));
        assertEquals("Update", button(a).getText().toString());
        // Only PHONE's file size is shown, in MB to one decimal. For example, 3145728 bytes give
        // 3145728 / 1048576.0 = 3.0, shown as "Size: 3.0MB".
        assertEquals("Size: " + String.format("%.1f", catalogueSize(PHONE) / 1048576.0) + "MB",
                text(a, R.id.textview_translator_information));
        button(a).performClick();
        waitFor(() -> button(a).getText().toString().equals("Launch"));
        assertEquals(Arrays.asList(PHONE), host.installed);
        // Pending uninstall callbacks run first, so hasPackage sees any deletion the installer
        // asked for.
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertTrue(StubAppConfig.hasPackage(a, "com.sec.kidsplat.legacyhome"));
        // Exactly one APK request was made, the one for the older PHONE package.
        assertEquals(1, host.store.requests.stream().filter(r -> r.contains("/apk/")).count());
    }

    @Test
    public void updateModeWithNothingOlderSaysSoAndCloses() {
        host.install(HOME, storeVersion(HOME));
        host.install(PHONE, storeVersion(PHONE));
        host.install(APPS, storeVersion(APPS));
        BaseActivity a = launchUpdateMode();
        // With nothing older, a dialog titled with the app name appears instead of the install
        // button. Its positive button finishes the activity.
        waitFor(() -> dialog(R.string.base_app_name) != null);
        AlertDialog noUpdate = dialog(R.string.base_app_name);
        assertEquals(a.getString(R.string.update_unavailable_text), shadowOf(noUpdate).getMessage().toString());
        assertFalse(button(a).isShown());
        click(noUpdate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** The network-error popup that the installer started for a result, with its error type. */
    private static Intent popup(Activity a) {
        // getNextStartedActivityForResult removes the recorded start it returns, so successive
        // calls check successive popups.
        Intent popup = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.sec.android.app.popupuireceiver.popupNetworkError", popup.getComponent().getClassName());
        return popup;
    }

    /**
     * Launches once and reads network_err_type from the popup, or -1 if absent. It then destroys
     * the activity so the next call starts from scratch.
     */
    private int offlineStartCause() {
        ActivityController<BaseActivity> c = host.launch();
        int cause = popup(c.get()).getIntExtra("network_err_type", -1);
        c.pause().stop().destroy();
        return cause;
    }

    @Test
    public void offlineStartOpensTheNetworkErrorPopupWithTheFirstCause() {
        // With every network down, the cause follows the device state. Airplane mode on gives 0.
        // Airplane off with mobile data off gives 1. Data on while roaming with data roaming off
        // gives 2. Roaming allowed but data disabled by policy gives 3. None of these gives 4.
        host.network(false, false, false);
        ContentResolver cr = host.app.getContentResolver();
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf(tm).setDataEnabled(false);
        assertEquals(0, offlineStartCause());
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(1, offlineStartCause());
        shadowOf(tm).setDataEnabled(true);
        ShadowSystemProperties.override("gsm.operator.isroaming", "true");
        Settings.Global.putInt(cr, Settings.Global.DATA_ROAMING, 0);
        assertEquals(2, offlineStartCause());
        Settings.Global.putInt(cr, Settings.Global.DATA_ROAMING, 1);
        shadowOf(tm).setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY, false);
        ReflectionHelpers.setField(shadowOf(tm), "dataEnabled", true); // the user's switch stays on
        assertEquals(3, offlineStartCause());
        shadowOf(tm).setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY, true);
        assertEquals(4, offlineStartCause());
        // Airplane mode on still gives 4 when ro.carrier is wifi-only, so that property sets the
        // airplane-mode cause aside.
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 1);
        ShadowSystemProperties.override("ro.carrier", "wifi-only");
        assertEquals(4, offlineStartCause());
    }

    @Test
    public void popupRetryRestartsTheCheckAndAnyOtherResultCloses() {
        host.network(false, false, false);
        BaseActivity a = host.launch().get();
        Intent popup = popup(a);
        // The network comes back before the popup returns RESULT_OK with retVal true. The check
        // then reruns, the install button appears, and the activity stays open.
        host.network(true, false, false);
        shadowOf(a).receiveResult(popup, Activity.RESULT_OK,
                new Intent().setComponent(popup.getComponent()).putExtra("retVal", true));
        waitFor(() -> button(a).isShown());
        assertFalse(a.isFinishing());

        host.network(false, false, false);
        BaseActivity b = host.launch().get();
        // A cancelled popup result finishes the second activity instead.
        shadowOf(b).receiveResult(popup(b), Activity.RESULT_CANCELED, null);
        assertTrue(b.isFinishing());
    }

    @Test
    public void unreachableStoreWhileOnlineOpensTheNetworkErrorPopup() {
        // With Wi-Fi connected but the store stopped, the check fails and the same popup is
        // started. Waiting with peek leaves that start for popup to take and verify.
        host.store.stop();
        BaseActivity a = host.launch().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        popup(a);
    }

    @Test
    public void storeLackingAPackageShowsUnavailableDialogWhoseOkCloses() throws Exception {
        // The store restarts on a copy of the catalogue without the APPS files, so the check finds
        // one listed package missing.
        host.store.stop();
        File catalogue = tmp.newFolder("apk");
        for (File f : new File(STORE, "apk").listFiles()) {
            if (!f.getName().startsWith(APPS)) {
                Files.copy(f.toPath(), new File(catalogue, f.getName()).toPath());
            }
        }
        host.startStore(catalogue);
        BaseActivity a = host.launch().get();
        waitFor(() -> dialog(R.string.alert) != null);
        assertEquals(a.getString(R.string.unavailable_update), shadowOf(dialog(R.string.alert)).getMessage().toString());
        assertFalse(button(a).isShown());
        click(dialog(R.string.alert), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * True when any logged store request contains the given text.
     */
    private boolean fetched(String what) {
        return host.store.requests.stream().anyMatch(r -> r.contains(what));
    }

    /**
     * Launches, waits for the install button, clicks it and asserts whether that click showed a
     * new dialog. Counting the dialogs just before the click isolates those the click caused.
     */
    private BaseActivity installFromTheStart(boolean expectWarning) {
        BaseActivity a = host.launch().get();
        waitFor(() -> button(a).isShown());
        int dialogs = ShadowDialog.getShownDialogs().size();
        button(a).performClick();
        assertEquals(expectWarning, ShadowDialog.getShownDialogs().size() > dialogs);
        return a;
    }

    @Test
    public void mobileDataWarnsOfChargesAndRemembersTheChoicePerNetworkType() {
        // Mobile data only: the first click warns of charges, and declining fetches no APK.
        host.network(false, true, false);
        BaseActivity a = installFromTheStart(true);
        click(dialog(R.string.connect_via_mobile_networks), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(fetched("/apk/"));
        button(a).performClick();
        AlertDialog warning = dialog(R.string.connect_via_mobile_networks);
        ((CheckBox) warning.findViewById(R.id.check_box_charges_warning_do_not_show_again)).setChecked(true);
        click(warning, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button(a).getText().toString().equals("Launch"));
        assertEquals("true", BaseActivity.getPref(Constants.IS_DATA_USING_DIALOG_SHOW, a));

        // That stored choice lets the next install on mobile start with no warning.
        BaseActivity b = installFromTheStart(false);
        waitFor(() -> button(b).getText().toString().equals("Launch"));

        // Roaming counts as a separate network type, so the warning appears again, here with a
        // Connect button. Accepting without the box leaves the roaming preference unset.
        host.network(false, true, true);
        BaseActivity c = installFromTheStart(true);
        AlertDialog roaming = dialog(R.string.connect_via_roaming_network);
        assertEquals("Connect", roaming.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(roaming, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button(c).getText().toString().equals("Launch"));
        assertNull(BaseActivity.getPref(Constants.IS_ROAMING_USING_DIALOG_SHOW, c));
    }

    @Test
    public void chinaModelShowsTheDataNoticeBeforeTheCheck() {
        // With this sales code, the launch shows a notice before any request reaches the store.
        // Declining the notice finishes the activity.
        ShadowSystemProperties.override("ro.csc.sales_code", "CHM");
        BaseActivity a = host.launch().get();
        AlertDialog notice = dialog(R.string.china_wifi_connection_title);
        assertTrue(notice.isShowing());
        assertTrue(host.store.requests.isEmpty());
        click(notice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        BaseActivity b = host.launch().get();
        notice = dialog(R.string.china_wifi_connection_title);
        // Accepting stores the preference and starts the check. The first request lists HOME and
        // PHONE, each at version 0, joined by a colon in the appId parameter.
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", BaseActivity.getPref(Constants.IS_CHINA_USING_DIALOG_SHOW, b));
        waitFor(() -> button(b).isShown());
        assertTrue(host.store.requests.get(0).contains("appId=" + HOME + "@0:" + PHONE + "@0&"));
        // A third launch adds no new notice: the latest one found is still the second activity's.
        host.launch();
        assertSame(notice, dialog(R.string.china_wifi_connection_title));
    }

    @Test
    public void chinaTelecomSimChecksAndDownloadsFromTheServerThatTheLookupNames() {
        // With this sales code, SIM operator and mobile data, the first request asks ctcServer.as
        // where to go. The update check, download lookup and APK requests then go over https to
        // port 18443, as the lookup answered.
        ShadowSystemProperties.override("ro.csc.sales_code", "CTC");
        ShadowSystemProperties.override("gsm.operator.numeric", "46003");
        host.network(false, true, false);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46003");
        BaseActivity a = host.launch().get();
        click(dialog(R.string.china_data_connection_title), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button(a).isShown());
        button(a).performClick();
        waitFor(() -> button(a).getText().toString().equals("Launch"));
        assertTrue(host.store.requests.get(0).startsWith("http://localhost:18080/stub/ctcServer.as"));
        assertTrue(host.store.requests.get(1).startsWith("https://localhost:18443/stub/stubUpdateCheck.as?"));
        assertTrue(host.store.requests.get(2).startsWith("https://localhost:18443/stub/stubDownload.as?"));
        assertTrue(host.store.requests.get(3).startsWith("https://localhost:18443/apk/" + HOME));
        assertEquals(Arrays.asList(HOME, PHONE, APPS), host.installed);

        // With ctcServer cleared in the store, the next check's update request goes to the plain
        // http address on port 18080.
        host.store.ctcServer = null;
        host.store.requests.clear();
        BaseActivity b = host.launch().get();
        click(dialog(R.string.china_data_connection_title), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> button(b).isShown());
        assertTrue(host.store.requests.get(1).startsWith("http://localhost:18080/stub/stubUpdateCheck.as?"));
    }

    @Test
    public void legoRegionsAskTheStoreForLegoToo() {
        // This country code adds bluepin_app.cont.lego at version 0 after APPS in the first
        // request's appId list.
        ShadowSystemProperties.override("ro.csc.country_code", "UK & IRE");
        host.launch();
        waitFor(() -> !host.store.requests.isEmpty());
        assertTrue(host.store.requests.get(0).contains(APPS + "@0:bluepin_app.cont.lego@0&"));
    }
}
