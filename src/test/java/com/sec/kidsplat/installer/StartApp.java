package com.sec.kidsplat.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the installer as a phone would, under Robolectric: Wi-Fi connected, READ_PHONE_STATE
 * allowed, the store stand-in running. It opens the launcher entry, lets the update check run,
 * prints what the screen shows and writes target/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().startStore(new File(Host.STORE, "apk"));
        try {
            BaseActivity a = host.launch().get();
            Host.waitFor(() -> Host.button(a).isShown() || a.isFinishing()
                    || ShadowDialog.getShownDialogs().size() > 1);
            System.out.println("== Screen: " + a.getTitle());
            print(a.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    System.out.println("== Dialog: " + (d instanceof AlertDialog
                            ? shadowOf((AlertDialog) d).getTitle() : ""));
                    print(d.getWindow().getDecorView());
                }
            }
            View root = a.getWindow().getDecorView();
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

    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof android.widget.Button ? "[" : "  ")
                    + ((TextView) v).getText() + (v instanceof android.widget.Button ? "]" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
