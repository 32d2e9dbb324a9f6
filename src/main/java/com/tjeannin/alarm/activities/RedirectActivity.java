/*
 * Decides which screen to open at launch, starts it, and finishes itself so it does not stay in
 * the back stack. If RingService is running it opens SensorRingActivity with a neutral action.
 * Otherwise, when ContextHelpers reports a new version, it first starts ConsistencyService with
 * its extras set. It then opens AllActivity on tablets or MainActivity on other devices.
 */
package com.tjeannin.alarm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.ContextHelpers;
import com.tjeannin.alarm.services.ConsistencyService;
import com.tjeannin.alarm.services.RingService;

/**
 * Redirects to:
 * - SensorRingActivity when a Ring is ongoing
 * - AllActivity for tablets
 * - MainActivity for phones
 */
public class RedirectActivity extends Activity {

    private static final String TAG = RedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent redirectIntent;

        // Redirect to SensorRingActivity if a Ring is ongoing
        if (ContextHelpers.isServiceRunning(this, RingService.class.getName())) {
            redirectIntent = new Intent(getApplicationContext(), SensorRingActivity.class);
            redirectIntent.setAction("com.tjeannin.alarm.activities.RingActivity.ACTION_NEUTRAL");
            LogFacade.d(TAG, "Redirecting to " + SensorRingActivity.class.getSimpleName());
        }
        // Or redirect to MainActivity or AllActivity based on screen size
        else {
            if (ContextHelpers.isNewVersion(getApplicationContext())) {
                Intent i = new Intent(getApplicationContext(), ConsistencyService.class);
                i.putExtra("extra_report_inconsistencies", false);
                i.putExtra("extra_clean_old_pending_intents", true);
                // The service is started only on this non-ringing path, just before the main
                // screen opens.
                startService(i);
            }

            Class<? extends Activity> activityClass =
                    (ContextHelpers.isTablet(this)) ? AllActivity.class : MainActivity.class;

            redirectIntent = new Intent(getApplicationContext(), activityClass);
            LogFacade.d(TAG, "Redirecting to " + activityClass.getSimpleName());
        }

        startActivity(redirectIntent);
        finish();
    }
}
