/*
 * Runs as a JUnit test that asserts nothing and only reports what the installer shows. NATIVE
 * graphics mode makes the drawn bitmap hold real pixels, and the finally block stops the
 * activities and the store even when a press or the PNG write throws.
 */
package com.sec.kidsplat.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the installer as a phone would, under Robolectric: Wi-Fi connected, READ_PHONE_STATE
 * allowed, the store stand-in running. It opens the launcher entry, lets the update check run,
 * prints what the screen shows and writes target/start.png. Run: mvn test -Dtest=StartApp
 * With -Dpress=OK,Install,Launch it then presses those buttons in turn, as a user would, and
 * prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().startStore(new File(Host.STORE, "apk"));
        try {
            BaseActivity a = host.launch().get();
            // Waiting ends when the check shows the install button, when the activity closes, or
            // when more than one dialog has been shown.
            Host.waitFor(() -> Host.button(a).isShown() || a.isFinishing()
                    || ShadowDialog.getShownDialogs().size() > 1);
            show(a);
            for (String label : System.getProperty("press", "").split(",")) {
                // Empty labels, including the default empty property, and labels that match no
                // shown button are skipped.
                Button b = label.isEmpty() ? null : find(a, label);
                if (b == null) {
                    continue;
                }
                System.out.println("== Press: " + label);
                int dialogs = ShadowDialog.getShownDialogs().size();
                b.performClick();
                View progress = a.findViewById(R.id.layout_progressing);
                // Each press is followed by a wait until the activity closes, a new dialog
                // appears, or the progress layout is hidden.
                Host.waitFor(() -> a.isFinishing() || ShadowDialog.getShownDialogs().size() > dialogs
                        || !progress.isShown());
                // getNextStartedActivity removes the start it returns, so each started activity is
                // printed once.
                Intent started = shadowOf(a).getNextStartedActivity();
                if (started != null) {
                    System.out.println("== Started: " + started.getComponent().flattenToShortString());
                }
                System.out.println("== Installed: " + host.installed);
                show(a);
            }
            View root = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Wrote target/start.png");
        } finally {
            host.stop();
        }
    }

    private static void show(BaseActivity a) {
        System.out.println("== Screen: " + a.getTitle() + (a.isFinishing() ? " (closed)" : ""));
        print(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("== Dialog: " + (d instanceof AlertDialog
                        ? shadowOf((AlertDialog) d).getTitle() : ""));
                print(d.getWindow().getDecorView());
            }
        }
    }

    /** The shown button with this word, in the topmost dialog first. */
    private static Button find(BaseActivity a, String label) {
        // Each showing dialog is inserted at index 0, so later dialogs come first and the activity
        // comes last. A label in the topmost dialog therefore wins, compared case-insensitively.
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(0, d.getWindow().getDecorView());
            }
        }
        roots.add(a.getWindow().getDecorView());
        for (View root : roots) {
            for (View v : root.getTouchables()) {
                if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equalsIgnoreCase(label)) {
                    return (Button) v;
                }
            }
        }
        return null;
    }

    /**
     * Hidden views are skipped along with their subtrees. Buttons print in brackets, and other
     * non-empty texts print indented.
     */
    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof Button ? "[" : "  ") + ((TextView) v).getText()
                    + (v instanceof Button ? "]" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
