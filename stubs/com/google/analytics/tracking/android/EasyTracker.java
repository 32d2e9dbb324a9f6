/*
 * Stand-in for Google Analytics v2's EasyTracker (the analytics service can't be had here):
 * nothing is sent anywhere; it records the activities started and stopped, and its Tracker
 * records the transactions it is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    /** Names of the activities started, then stopped, in order. */
    public final List<String> activityEvents = new ArrayList<>();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * Ignores the context, which the real EasyTracker needs to read its settings.
     */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        activityEvents.add("start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        activityEvents.add("stop " + activity.getClass().getSimpleName());
    }
}
