package com.sec.kidsplat.installer;

import static com.sec.kidsplat.installer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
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
    public void opensWithComplianceDialogThenShowsSizeAndInstall() {
        BaseActivity a = host.launch().get();
        System.out.println("DIALOG " + dialog());
        waitFor(() -> button(a).getVisibility() == View.VISIBLE);
        System.out.println("SIZE " + text(a, R.id.textview_translator_information));
        System.out.println("REQ " + host.store.requests);
        button(a).performClick();
        ProgressBar bar = a.findViewById(R.id.progressbar_downloding);
        waitFor(() -> button(a).getText().toString().equals("Launch"));
        System.out.println("INSTALLED " + host.installed);
    }
}
