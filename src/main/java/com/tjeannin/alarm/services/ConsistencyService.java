/*
 * Walks every stored alarm and brings the system alarm schedule into line with each database row,
 * for both the main ring and the snooze. For each row, the active flag is compared with whether
 * the facade reports the alarm scheduled, and the snoozed flag with whether a snooze is scheduled.
 * A missing or overdue entry is scheduled again and the returned values are written back to the
 * row; a stray entry is cancelled. Once all rows are processed, the cursor is closed and the
 * pending-alarm notification and system settings are refreshed.
 */
package com.tjeannin.alarm.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;

import com.tjeannin.alarm.facades.AlarmManagerFacade;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.NotificationManagerFacade;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

/**
 * A background service for verifying integrity of computed scheduled Alarms and
 * Snooze for all the alarms.
 */
public class ConsistencyService extends IntentService {

    private static final String TAG = "ConsistencyService";

    public static final String EXTRA_REPORT_INCONSISTENCIES = "extra_report_inconsistencies";

    public ConsistencyService() {
        super("ConsistencyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Run in the foreground with an empty notification on the app's channel.
            startForeground(1, new Notification.Builder(this, NotificationService.createServiceChannel(this)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Reporting is on only when the extra is present and true. Because hasExtra is checked
        // first, the default of true passed to getBooleanExtra never decides the result, and a
        // null intent means no reporting.
        boolean reportInconsistencies = intent != null && intent.hasExtra(EXTRA_REPORT_INCONSISTENCIES)
                && intent.getBooleanExtra(EXTRA_REPORT_INCONSISTENCIES, true);


        // Check schedules and snoozes of all alarms.
        final AlarmCursor alarmCursor = new AlarmCursor(getContentResolver()
                .query(AlarmContract.CONTENT_URI, null, "", null, ""));

        // An empty table makes moveToFirst false, so the loop is skipped, but the cursor is still
        // closed and the notification still refreshed below.
        if (alarmCursor.moveToFirst()) {
            LogFacade.d(TAG, "Starting consistency check for " + alarmCursor.getCount() + " alarms.");

            AlarmManagerFacade alarmManagerFacade = new AlarmManagerFacade(getApplicationContext());

            do {

                if (alarmCursor.isActive()) {

                    if (!alarmManagerFacade.isScheduled(alarmCursor)) {
                        // schedule returns ContentValues that are written to the alarm's own row,
                        // so the stored state matches what was just registered with the system.
                        ContentValues alarmValues = alarmManagerFacade.schedule(alarmCursor);
                        getContentResolver().update(alarmCursor.getUri(), alarmValues, "", null);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm was active but not scheduled.");
                    } else if (alarmCursor.getRingTime() < System.currentTimeMillis()) {
                        // A scheduled alarm whose stored ring time is already before now is
                        // treated as stale and scheduled again, the same way as a missing one.
                        ContentValues alarmValues = alarmManagerFacade.schedule(alarmCursor);
                        getContentResolver().update(alarmCursor.getUri(), alarmValues, "", null);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm was active but it's ring time was in the past.");
                    }
                } else {
                    // An inactive alarm only needs its system entry cancelled; no row is written
                    // in this branch.
                    if (alarmManagerFacade.isScheduled(alarmCursor)) {
                        alarmManagerFacade.unSchedule(alarmCursor);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm was not active but was scheduled.");
                    }
                }

                // Snoozes follow the same three cases as the main schedule: a missing one is
                // scheduled, a past-due one is scheduled again, and one still registered for a row
                // not marked snoozed is cancelled.
                if (alarmCursor.isSnoozed()) {
                    if (!alarmManagerFacade.isSnoozed(alarmCursor)) {
                        ContentValues alarmValues = alarmManagerFacade.snooze(alarmCursor);
                        getContentResolver().update(alarmCursor.getUri(), alarmValues, "", null);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm was snoozed but snooze was not scheduled.");
                    } else if (alarmCursor.getSnoozeTime() < System.currentTimeMillis()) {
                        ContentValues alarmValues = alarmManagerFacade.snooze(alarmCursor);
                        getContentResolver().update(alarmCursor.getUri(), alarmValues, "", null);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm is snoozed but it's snooze time is in the past.");
                    }
                } else {
                    if (alarmManagerFacade.isSnoozed(alarmCursor)) {
                        alarmManagerFacade.unSnooze(alarmCursor);

                        if (reportInconsistencies)
                            reportInconsistency("Alarm was not snoozed but snooze was scheduled.");
                    }
                }

            } while (alarmCursor.moveToNext());

        }

        // Closed only after the loop, because every facade call above reads the cursor's current
        // row.
        alarmCursor.close();

        NotificationManagerFacade notificationManagerFacade = new NotificationManagerFacade(getApplicationContext());
        // Runs after every row is reconciled, so the notification reflects the corrected schedule.
        notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
    }

    /**
     * Inconsistencies are only logged at error level; reporting changes nothing else.
     */
    private void reportInconsistency(String message) {
        LogFacade.e(TAG, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogFacade.v(TAG, "Destroyed.");
    }
}
