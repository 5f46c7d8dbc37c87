/*
 * Runs as a started service that keeps telling kids home to leave kids mode, then launches the
 * installer once it has left. While the kids_home_mode system setting is 1, a Timer sends the exit
 * broadcast every 500 ms. A ContentObserver on that setting updates isKidsMode, which the timer
 * tasks read. When the setting drops to 0, the broadcast timer is cancelled and a second timer
 * starts BaseActivity after 100 ms. That task then calls stopSelf, so onDestroy cancels both
 * timers and unregisters the observer.
 */
package com.sec.kidsplat.installer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class KidsModeUpdateService extends Service {
    private static final String TAG = "KidsModeUpdateService ";

    private Timer timer;
    private Timer intent_timer;
    private ContentObserver mSettingContentObserver;
    private boolean check = false;
    /**
     * Starts true; the observer writes it on the Handler's thread while the timer threads read it.
     */
    private boolean isKidsMode = true;
    private final int delay_time = 500;
    private final int intent_delay_time = 100;

    private static final String ACTION_KIDS_MODE_CHANGE = "com.android.launcher.action.KIDS_HOME_MODE_CHANGE";
    private static final String KIDS_MODE_CHANGE_PERMISSION = "com.sec.kidsplat.parentalcontrol.broadcast.KIDS_HOME_MODE_CHANGE_PERMISSION";

	@Override
	public void onCreate() {
		super.onCreate();
        Log.d(TAG, "kidsmode_service_oncreate");
        // Created up front so the observer can schedule work on them and onDestroy can cancel
        // them.
        timer = new Timer();
        intent_timer = new Timer();
        //Exception case
        if(Settings.System.getInt(getApplicationContext().getContentResolver(),
                "kids_home_mode", 0) == 1){
            Log.d(TAG, "kid_home_mode is false but start kidshome ");
            timer.scheduleAtFixedRate(new MyTimer(), 0, delay_time);
        }

        // The Handler is built on the thread running onCreate, which is the service's main thread,
        // so onChange is delivered there.
        mSettingContentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG,"onChange () " );
                isKidsMode = Settings.System.getInt(getApplicationContext().getContentResolver(),
                        "kids_home_mode", 0) ==1;
                Log.d(TAG, "isKidsMode : "+isKidsMode);
                // Kids mode is off, so the exit broadcasts are stopped and the installer activity
                // is launched after intent_delay_time (100 ms). Each cancelled timer is replaced,
                // so kids mode can be exited again and a launch already waiting is not repeated.
                if(!isKidsMode){
                    stopTimer(timer);
                    timer = new Timer();
                    stopTimer(intent_timer);
                    intent_timer = new Timer();
                    intent_timer.scheduleAtFixedRate(new MyTimer_intent(), intent_delay_time, delay_time);
                }else{
                    // Kids mode is on again: the exit broadcasts resume at once on the current
                    // timer.
                    timer.scheduleAtFixedRate(new MyTimer(), 0, delay_time);
                }
            }
        };
        // notifyForDescendants is true, so changes under the setting's URI also call onChange.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("kids_home_mode"), true, mSettingContentObserver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(TAG, "kidsmode_service_onStartCommand");
		// Keeps the default restart behaviour of Service for the returned value.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent){
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}

    private class MyTimer extends TimerTask{
        @Override
        public void run(){
            Log.d(TAG,"kidsmode_service_timer run");
            // Checked on every tick, so a tick that fires after the observer saw kids mode off
            // sends nothing.
            if(isKidsMode)
                exitKidsMode(getApplicationContext());
        }
    }

    private class MyTimer_intent extends TimerTask{
        @Override
        public void run(){
            Log.d(TAG, "kidsmode_service_intent_timer run");
            Intent intent = new Intent();
            intent.setClassName("com.sec.kidsplat.installer","com.sec.kidsplat.installer.BaseActivity");
            Log.d(TAG, "isKidsModefalse");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("isNeedUpdateKidsMode", true);
            Log.d(TAG, "kidsmode_service_observer :  start installer");
            getApplicationContext().startActivity(intent);
            // stopSelf leads to onDestroy, which cancels this repeating timer.
            stopSelf();
        }
    }

    public void exitKidsMode(Context context){
        Log.d(TAG, "exitkidsmode() ");

        Intent broadCastIntent = new Intent(ACTION_KIDS_MODE_CHANGE);
        broadCastIntent.putExtra("kidsmode", false);
        broadCastIntent.putExtra("kidsmode_from", "KidsHome");
        context.sendBroadcast(broadCastIntent);
    }
    
    @Override
    public void onDestroy(){
        Log.d(TAG, "kidsmode_service_ondestroy");
        stopTimer(timer);
        stopTimer(intent_timer);
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingContentObserver);
        super.onDestroy();
    }

    public void stopTimer(Timer t){
        Log.d(TAG, "kidsmode_service_stopTimer()");
        if(t != null){
            Log.d(TAG, "kidsmode_service_timer cancel");
            t.cancel();
            // purge drops the cancelled tasks from the queue. A cancelled Timer cannot be
            // scheduled again, which is why the observer replaces it.
            t.purge();
        }
    }
}
