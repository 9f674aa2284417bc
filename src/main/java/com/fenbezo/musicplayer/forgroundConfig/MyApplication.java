package com.fenbezo.musicplayer.forgroundConfig;

import android.app.Application;
import android.content.Intent;

import com.fenbezo.musicplayer.splash.SplashActivity;
import com.fenbezo.musicplayer.util.MusicUtils;

/**
 * {@link MyApplication} registers a foreground listener that starts the
 * splash screen again when more than 60 minutes have passed since
 * {@link #lastActiveMinute}.
 */
public class MyApplication extends Application {
    /**
     * This counts minutes since the epoch. While it is 0, the first foreground event always counts
     * as more than 60 minutes idle, so the splash check runs.
     */
    public static long lastActiveMinute = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering on the Application lets the idle check cover every activity, not just one
        // screen.
        ForegroundMonitor.get(this).addListener(idleListener);
    }

    /*
     * Starts the splash screen when the app has not been active
     * for more than 60 minutes.
     * */
    ForegroundMonitor.ForegroundListener idleListener = new ForegroundMonitor.ForegroundListener() {

        // FLAG_ACTIVITY_NEW_TASK is required because the splash is started from the application
        // context, not from an activity.
        @Override
        public void onBecameForeground() {
            // Current time in minutes.
            final long currentActiveMinute = System.currentTimeMillis() / 1000 / 60;

            // Start the splash activity if more than 60 minutes have passed.
            if (currentActiveMinute - MyApplication.lastActiveMinute > 60
                    && MusicUtils.shouldShowSplash(getApplicationContext()))
                getApplicationContext().startActivity(
                        new Intent(getApplicationContext(), SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public void onBecameBackground() {
        }
    };

}
