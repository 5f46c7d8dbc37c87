/*
 * Robolectric tests of the main path from the launcher entry. They cover the first-start
 * compliance dialog and the size shown before install, a full install of the three packages in
 * list order followed by launching the home package, and the rule that an APK not signed by the
 * publisher is refused with an alert and nothing installed. Each test builds a fresh Host, and
 * tests that need the store start it themselves. The package names and catalogueSize are shared
 * with FlowsTest through a static import.
 */
package com.sec.kidsplat.installer;

import static com.sec.kidsplat.installer.Host.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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

    /**
     * Sums the catalogue file sizes at the store's versions, and a missing file adds 0. For
     * example, HOME, PHONE and APPS give the full download size shown before a first install.
     */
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
        // The compliance dialog shows at once. The check runs under a connecting dialog that is no
        // longer showing by the time the button appears.
        AlertDialog compliance = dialog(R.string.compliance_title);
        assertTrue(compliance.isShowing());
        waitFor(() -> button(a).getVisibility() == View.VISIBLE);
        assertNotNull(dialog(R.string.connecting_to_server));
        assertFalse(dialog(R.string.connecting_to_server).isShowing());
        assertEquals("Size: " + String.format("%.1f", catalogueSize(HOME, PHONE, APPS) / 1048576.0) + "MB",
                text(a, R.id.textview_translator_information));
        assertEquals("Install", button(a).getText().toString());

        // Accepting stores IS_USER_INFO_DIALOG_SHOW. The next launch then adds no compliance
        // dialog, so the latest one found is still the first.
        click(compliance, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", BaseActivity.getPref(Constants.IS_USER_INFO_DIALOG_SHOW, a));
        BaseActivity again = host.launch().get();
        assertSame(compliance, dialog(R.string.compliance_title));
        again.finish();
    }

    @Test
    public void installsEveryPackageInListOrderThenLaunchesKidsHome() throws Exception {
        host.startStore(new File(STORE, "apk"));
        // A legacy package is present before install. The full install should remove it and set
        // IS_UNUSED_PKG_DELETED.
        host.install("com.sec.kidsplat.legacyhome", 1);
        // The held store keeps the visible progress bar strictly between 0 and 100 until the latch
        // is released.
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
        // The install-completed broadcast must have been sent once every package is in.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> "com.sec.kidsplat.installer.KIDSMODE_INSTALL_COMPLETED".equals(i.getAction())));
        shadowOf(host.pm).doPendingUninstallCallbacks();
        assertFalse(StubAppConfig.hasPackage(a, "com.sec.kidsplat.legacyhome"));
        assertEquals("true", BaseActivity.getPref(Constants.IS_UNUSED_PKG_DELETED, a));
        assertTrue(button(a).isShown());

        button(a).performClick();
        // Launch starts HOME's KidsHomeStartActivity for a result.
        Intent launch = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HOME + ".KidsHomeStartActivity", launch.getComponent().getClassName());
    }

    /**
     * Serves a full copy of the catalogue, then overwrites HOME's APK in it with the given file.
     * Install must end in the unavailable-update alert, with nothing installed and the size line
     * still shown.
     */
    private void installRefuses(File home) throws Exception {
        File catalogue = tmp.newFolder("apk");
        for (File f : new File(STORE, "apk").listFiles()) {
            Files.copy(f.toPath(), new File(catalogue, f.getName()).toPath());
        }
        host.startStore(catalogue);
        Files.copy(home.toPath(), new File(catalogue, home.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        BaseActivity a = host.launch().get();
        waitFor(() -> button(a).isShown());
        button(a).performClick();
        waitFor(() -> dialog(R.string.alert) != null);
        assertEquals(a.getString(R.string.unavailable_update), shadowOf(dialog(R.string.alert)).getMessage().toString());
        assertTrue(host.installed.isEmpty());
        assertTrue(text(a, R.id.textview_translator_information).startsWith("Size"));
    }

    /**
     * Has the same file name as the catalogue's HOME APK but comes from target/store/other, so
     * copying it replaces that APK in place.
     */
    private static final File OTHER_HOME = new File(STORE, "other/" + HOME + "_" + storeVersion(HOME) + ".apk");

    @Test
    public void packageSignedWithAnotherKeyIsNotInstalled() throws Exception {
        installRefuses(OTHER_HOME);
    }

    /**
     * Loads signer.p12 with password storepass and returns the signature bytes of the certificate
     * under the alias named signer.
     */
    private static byte[] certificateSignature(String signer) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(STORE, signer + ".p12"))) {
            ks.load(in, "storepass".toCharArray());
        }
        return ((X509Certificate) ks.getCertificate(signer)).getSignature();
    }

    @Test
    public void packageWhoseCertificateCarriesThePublisherCertificateSignatureIsNotInstalled() throws Exception {
        // Both signatures are matched as ISO-8859-1 text, which maps each byte to one char, so
        // indexOf gives a byte offset into the entry.
        String other = new String(certificateSignature("other"), ISO_8859_1);
        byte[] publisher = certificateSignature("publisher");
        File forged = new File(tmp.newFolder("forged"), OTHER_HOME.getName());
        try (ZipFile zip = new ZipFile(OTHER_HOME); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(forged))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Only .RSA entries change: the other certificate's signature bytes are
                // overwritten by the publisher's, so the certificate carries the publisher's
                // signature value while the APK is still signed by the other key.
                if (e.getName().endsWith(".RSA")) {
                    System.arraycopy(publisher, 0, data, new String(data, ISO_8859_1).indexOf(other), publisher.length);
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
        installRefuses(forged);
    }
}
