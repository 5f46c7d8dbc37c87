/*
 * Shows a dialog listing denied runtime permissions and, whatever the user picks, tells kids mode
 * to close. onCreate inflates the info layout once, reads the "type" extra and passes it to
 * showDialog, which calls onCreateDialog to fill the list from the static deniedPermissions and
 * build the alert. The settings button, the cancel button, cancelling the dialog and leaving the
 * screen all send the same close broadcast, limited to holders of the close permission, and then
 * finish the activity.
 */
package com.sec.kidsplat.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class KidsPermissionDialog extends Activity implements DialogInterface.OnDismissListener {
    private static final String KIS_MODE_CLOSE_PERMISSION = Manifest.permission.KIS_MODE_CLOSE_PERMISSION;
    private static final String PACKAGE_URI_PREFIX = "package:";
    private static final String TAG = "KidsPermissionDialog";
    /**
     * Used as the dialog id, and -1 when the launching intent has no "type" extra. onCreateDialog
     * ignores the id, so every value builds the same dialog.
     */
    private static int popupType;
    private View main;
    private AlertDialog dlg;
    private TextView description;
    private Resources res;
    /**
     * Shared by all instances. onCreateDialog reads it only while building the dialog, so its
     * entries must be in place before showDialog runs.
     */
    public static ArrayList<String> deniedPermissions = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        // Inflated once per activity instance. onCreateDialog fills its list and text and hands it
        // to the builder as the dialog's view.
        main = LayoutInflater.from(getApplicationContext()).inflate(R.layout.info_dialog, null);
        description = (TextView) main.findViewById(R.id.noti_text);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main);
        popupType = getIntent().getIntExtra("type", -1);
        showDialog(popupType);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Drops the activity's managed record of the dialog, so a later showDialog with the same
        // id runs onCreateDialog again and rebuilds it from the current list.
        removeDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final String negativeButton = res.getString(R.string.cancel);
        // One intent shared by all three dialog listeners below.
        final Intent closeKidsMode = new Intent();
        closeKidsMode.setAction("com.sec.kidsplat.installer.CLOSE_KIDS_MODE");
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < deniedPermissions.size(); i++) {
            log.append(deniedPermissions.get(i));
        }
        Log.i(TAG, " Permissions available: " + log);
        KidsPermissionAdapter adapter = new KidsPermissionAdapter(this,  R.layout.dialog_permissions_list, deniedPermissions);
        CharSequence textMessage = getResources().getText(
                R.string.runtime_permission_popup_message_for_required_multiple_permissions);
        CharSequence kidsAppName = getResources().getText(R.string.base_app_name);
        // Inserts the app name into the message template's format specifier.
        String message = String.format(textMessage.toString(), kidsAppName);
        ListView permissionList = (ListView) main.findViewById(R.id.permission_list);
        permissionList.setAdapter(adapter);
        permissionList.setVisibility(View.VISIBLE);
        description.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(main);
        builder.setPositiveButton(R.string.runtime_permission_settings_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(PACKAGE_URI_PREFIX
                                            + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            // A launch failure propagates from here, so the broadcast and finish
                            // below do not run.
                            throw new RuntimeException(e);
                        }
                        // The second argument limits delivery to receivers that hold the close
                        // permission.
                        sendBroadcast(closeKidsMode, KIS_MODE_CLOSE_PERMISSION);
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendBroadcast(closeKidsMode, KIS_MODE_CLOSE_PERMISSION);
                dialog.dismiss();
                finish();
            }
        });
        // Cancelling, for example with Back, ends here without calling dismiss(), because
        // cancelling already closes the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                sendBroadcast(closeKidsMode, KIS_MODE_CLOSE_PERMISSION);
                finish();
            }
        });
        dlg = builder.create();
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.i(TAG, " onDismiss()");
    }

    @Override
    protected void onUserLeaveHint() {
        Log.i(TAG, " onUserLeaveHint()");
        Intent closeKidsMode = new Intent();
        closeKidsMode.setAction("com.sec.kidsplat.installer.CLOSE_KIDS_MODE");
        sendBroadcast(closeKidsMode, KIS_MODE_CLOSE_PERMISSION);
        finish();
    }
}
