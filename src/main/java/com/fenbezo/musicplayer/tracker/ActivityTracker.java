package com.fenbezo.musicplayer.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * {@link ActivityTracker} keeps track of the created activities.
 */
public class ActivityTracker {
    public static String trackingId = "15386";
    // Tracked activities, held weakly so that a destroyed activity is not kept in memory
    public static Set<Activity> activeActivities;

    public ActivityTracker(Context context) {


    }

    /**
     * Adds an activity to the active tracking list.
     *
     * @param activity activity to be tracked.
     */
    public static void trackActivity(Activity activity) {
        // The set is created lazily on the first track call. Until then it is null, so anything
        // reading it must check for null.
        if (activeActivities == null)
            activeActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

        // Add new tracked activity.
        if (!activeActivities.contains(activity))
            activeActivities.add(activity);
    }

    /**
     * Starts an activity in a new task, so it can be
     * started from a non-activity context.
     *
     * @param context the context from which the activity
     *                is started, could be a service, activity,
     *                app.
     * @param intent  the intent used to start an activity.
     */
    public static void startActivityNewTask(Context context, Intent intent) {
        // setFlags replaces any flags already set on the caller's intent rather than adding to
        // them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


}
