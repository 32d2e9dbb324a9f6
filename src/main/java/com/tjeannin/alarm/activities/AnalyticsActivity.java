package com.tjeannin.alarm.activities;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports its starts and stops to analytics.
 */
public class AnalyticsActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
