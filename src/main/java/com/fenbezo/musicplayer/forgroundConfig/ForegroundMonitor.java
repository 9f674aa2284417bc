/*
 * Tracks whether any activity of the app is started by counting onActivityStarted and
 * onActivityStopped calls. It notifies every added listener when the count moves from zero to one
 * and again when it moves from one back to zero. get creates one shared monitor on the first call
 * and registers it with that Application, so later calls return the same instance and ignore their
 * argument. The other lifecycle hooks do nothing, and there is no way to remove a listener.
 */
package com.fenbezo.musicplayer.forgroundConfig;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * {@link ForegroundMonitor} counts the app's started activities and tells its
 * listeners when the first one comes to the foreground and when the last one
 * leaves it. Moving from one activity to another keeps the count above 0.
 */
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ForegroundMonitor instance;
    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private final ArrayList<ForegroundListener> listeners = new ArrayList<ForegroundListener>();
    private int startedActivities = 0;

    public static ForegroundMonitor get(Application application) {
        if (instance == null) {
            instance = new ForegroundMonitor();
            // Registration happens only with the first instance, so each start and stop is counted
            // once.
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old value, so only the step from 0 to 1 notifies, while 1
        // to 2 does not.
        if (startedActivities++ == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement tests the new value, so only the step from 1 to 0 notifies.
        if (--startedActivities == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
