/*
 * Runs a 1x1 home-screen widget that opens the kids home app or, when that app is absent, the
 * installer. updateWidget builds the RemoteViews: a click PendingIntent that broadcasts back to
 * this provider with a "custom:101" data Uri, and an icon chosen from whether kidshome is
 * installed and which version it is. onReceive reads that Uri, starts the matching activity, and
 * then redraws the widget after every broadcast it gets.
 */
package com.sec.kidsplat.installer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

public class KidsModeInstallerWidget extends AppWidgetProvider {

    private static final String TAG = "KidsModeInstallerWidget";

    /**
     * Button id carried in the click Uri as "custom:101" and parsed back in onReceive.
     */
    private static final int BUTTON_CENTER = 101;
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.sec.kidsplat.installer",
                                                                  "com.sec.kidsplat.installer.KidsModeInstallerWidget");
    /**
     * Below this kidshome versionCode, a click starts the KidsHome activity instead of
     * KidsHomeStartActivity.
     */
    private static final int KIDS_HOME_MINIMUM = 20140826;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id gets the same views, since updateWidget takes no widget id.
        RemoteViews view = updateWidget(context);
        appWidgetManager.updateAppWidget(appWidgetIds, view);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    public static RemoteViews updateWidget(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
        views.setOnClickPendingIntent(R.id.widget_layout, getLaunchPendingIntent(context, BUTTON_CENTER));

        if (StubAppConfig.hasPackage(context, "com.sec.android.app.kidshome")) {
            // Integer division keeps the leading digit of a nine-digit versionCode, e.g. 201234567
            // / 100000000 = 2 picks the new icon, while 123456789 gives 1 and the old one.
            if (versionCheck(context)/100000000 >= 2) {
                views.setImageViewResource(R.id.image_noti, R.drawable.kids_mode);
            } else {
                views.setImageViewResource(R.id.image_noti, R.drawable.kids_mode_old);
            }
        } else {
            views.setImageViewResource(R.id.image_noti, R.drawable.kids_mode_stub);
        }

        return views;
    }

    private static PendingIntent getLaunchPendingIntent(Context context, int buttonId) {
        Intent launchIntent = new Intent();
        launchIntent.setClass(context, KidsModeInstallerWidget.class);
        launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // The data Uri is part of Intent equality for PendingIntent matching, and onReceive parses
        // the button id back from its scheme-specific part, e.g. "101".
        launchIntent.setData(Uri.parse("custom:" + buttonId));
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, launchIntent, 0);

        return pi;
    }

    public void updateWidgetLayout(Context context) {
        RemoteViews view = updateWidget(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Log.d(TAG,"updateWidget : " +  THIS_APPWIDGET);
        // Updates every instance of this provider by component name rather than by widget id.
        appWidgetManager.updateAppWidget(THIS_APPWIDGET, view);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so the standard widget actions still reach onUpdate and the other
        // lifecycle callbacks.
        super.onReceive(context, intent);

        // Only the click broadcast built above carries CATEGORY_ALTERNATIVE, so the data part that
        // parseInt reads is the numeric button id.
        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            Uri data = intent.getData();
            int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
            if (buttonId == BUTTON_CENTER) {
                Log.d(TAG, "BUTTON_CENTER is clicked ");

                if (StubAppConfig.hasPackage(context, "com.sec.android.app.kidshome")) {
                    Intent startIntent = new Intent();
                    if(versionCheck(context) < KIDS_HOME_MINIMUM) {
                        startIntent.setClassName("com.sec.android.app.kidshome", "com.sec.android.app.kidshome.KidsHome");
                    } else {
                        startIntent.setClassName("com.sec.android.app.kidshome", "com.sec.android.app.kidshome.KidsHomeStartActivity");
                    }
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // CLEAR_TASK removes any existing task of that activity's app first.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(startIntent);
                } else {
                    Intent startIntent = new Intent();
                    startIntent.setClassName("com.sec.kidsplat.installer", "com.sec.kidsplat.installer.BaseActivity");
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startIntent.putExtra("isUpdateMode", false);
                    context.startActivity(startIntent);
               }
            }
        }
        // Runs for every broadcast, not only clicks, so the icon is redrawn to match the current
        // install state.
        updateWidgetLayout(context);
    }

    /**
     * Same lookup as in the receiver: the kidshome versionCode, or -1 when the package is not
     * found.
     */
    private static int versionCheck(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = new PackageInfo();
        String packageName = "com.sec.android.app.kidshome";
        int kidsHomeVersion = -1;

        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, "versionCheck() : kidsHomeVersion : " + pi.versionCode);
            kidsHomeVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Package not found : " + packageName);
        }

        return kidsHomeVersion;
    }
}
