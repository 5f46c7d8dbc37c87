package com.sec.kidsplat.installer;

import static com.sec.kidsplat.installer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open, install, launch and the signature rule, from the launcher entry against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    static final String HOME = "com.sec.android.app.kidshome";
    static final String PHONE = "com.sec.kidsplat.phone";
    static final String APPS = "com.sec.android.app.kidsapps";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static long catalogueSize(String... packages) {
        long size = 0;
        for (String p : packages) {
            size += new File(STORE, "apk/" + p + "_" + storeVersion(p) + ".apk").length();
        }
        return size;
    }

    @Test
    public void opensWithComplianceDialogThenShowsDownloadSizeAndInstall() throws Exception {
        host.startStore(new File(STORE, "apk"));
        BaseActivity a = host.launch().get();
        AlertDialog compliance = dialog(R.string.compliance_title);
        assertTrue(compliance.isShowing());
        waitFor(() -> button(a).getVisibility() == View.VISIBLE);
        assertNotNull(dialog(R.string.connecting_to_server));
        assertFalse(dialog(R.string.connecting_to_server).isShowing());
        assertEquals("Size: " + String.format("%.1f", catalogueSize(HOME, PHONE, APPS) / 1048576.0) + "MB",
                text(a, R.id.textview_translator_information));
        assertEquals("Install", button(a).getText().toString());

        click(compliance, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", BaseActivity.getPref(Constants.IS_USER_INFO_DIALOG_SHOW, a));
        BaseActivity again = host.launch().get();
        assertSame(compliance, dialog(R.string.compliance_title));
        again.finish();
    }

    @Test
    public void installsEveryPackageInListOrderThenLaunchesKidsHome() throws Exception {
        host.startStore(new File(STORE, "apk"));
        host.install("com.sec.kidsplat.legacyhome", 1);
        host.store.hold = new CountDownLatch(1);
        BaseActivity a = host.launch().get();
        waitFor(() -> button(a).isShown());
        button(a).performClick();
        ProgressBar bar = a.findViewById(R.id.progressbar_downloding);
        waitFor(() -> bar.getProgress() > 0);
        assertTrue(bar.isShown());
        assertTrue(bar.getProgress() < 100);
        host.store.hold.countDown();
        waitFor(() -> button(a).getText().toString().equals("Launch"));

        assertEquals(Arrays.asList(HOME, PHONE, APPS), host.installed);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> "com.sec.kidsplat.installer.KIDSMODE_INSTALL_COMPLETED".equals(i.getAction())));
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertFalse(StubAppConfig.hasPackage(a, "com.sec.kidsplat.legacyhome"));
        assertEquals("true", BaseActivity.getPref(Constants.IS_UNUSED_PKG_DELETED, a));
        assertTrue(button(a).isShown());

        button(a).performClick();
        Intent launch = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HOME + ".KidsHomeStartActivity", launch.getComponent().getClassName());
    }

    @Test
    public void packageSignedWithAnotherKeyIsNotInstalled() throws Exception {
        File catalogue = tmp.newFolder("apk");
        for (File f : new File(STORE, "apk").listFiles()) {
            Files.copy(f.toPath(), new File(catalogue, f.getName()).toPath());
        }
        host.startStore(catalogue);
        String home = HOME + "_" + storeVersion(HOME) + ".apk";
        Files.copy(new File(STORE, "other/" + home).toPath(), new File(catalogue, home).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        BaseActivity a = host.launch().get();
        waitFor(() -> button(a).isShown());
        button(a).performClick();
        waitFor(() -> dialog(R.string.alert) != null);
        assertEquals(a.getString(R.string.unavailable_update), shadowOf(dialog(R.string.alert)).getMessage().toString());
        assertTrue(host.installed.isEmpty());
        assertTrue(text(a, R.id.textview_translator_information).startsWith("Size"));
    }
}
