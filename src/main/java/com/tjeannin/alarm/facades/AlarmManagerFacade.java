package com.tjeannin.alarm.facades;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.broadcasts.RingReceiver;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;

import org.joda.time.DateTime;

/**
 * The main goal of this class is to provide a set of methods
 * to easily manage the scheduling/unscheduling of alarm and snooze features.
 * We use {@link android.app.AlarmManager#setExact(int, long, android.app.PendingIntent)} on
 * Kit Kat ( API levels 19 and 20 ) to provide more precision during schedule of alarms.
 */
public class AlarmManagerFacade {

    private static final String TAG = "AlarmManagerFacade";

    private AlarmManager alarmManager;
    private Context context;

    public AlarmManagerFacade(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    //---------------------------------------------------
    // Alarm setup methods
    //---------------------------------------------------

    /**
     * Setup an alarm using a PendingIntent. Depending on the Android API
     * level this method will use the appropriate way to setup an alarm.
     *
     * @param ringTime      time to ring in millis
     * @param action        action for the broadcast intent
     * @param data          data for the broadcast intent
     */
    @SuppressWarnings("ConstantConditions")
    @TargetApi(value = Build.VERSION_CODES.KITKAT)
    private void setAlarm(long ringTime, String action, Uri data) {
        // Before KitKat, set() is already exact, so no newer call is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, ringTime, buildPendingIntent(action, data));
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // From KitKat, set() may be batched by the system, so setExact keeps the ring time
            // precise.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, ringTime, buildPendingIntent(action, data));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The alarm clock info opens the alarm in MainActivity when shown by the system.
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("extra_initially_open_alarm", data);
            // Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one launch intent,
            // and its extra is replaced by the latest scheduled alarm.
            PendingIntent launchAlarmDetail = PendingIntent.getActivity(context,
                    0 /* request code */, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(ringTime, launchAlarmDetail);
            // setAlarmClock also lets the system show the upcoming alarm to the user.
            alarmManager.setAlarmClock(alarmClockInfo, buildPendingIntent(action, data));
        }
    }

    //---------------------------------------------------
    // High Level alarm scheduling methods
    //---------------------------------------------------

    public ContentValues schedule(AlarmCursor alarmCursor) {
        // Repeating alarms pick the next enabled weekday; others keep their stored ring date.
        if (alarmCursor.isRepeating()) {
            return scheduleRepeating(alarmCursor);
        } else {
            return scheduleJustOnce(alarmCursor);
        }
    }

    //
    // SINGLE ALARM
    //

    private ContentValues scheduleJustOnce(AlarmCursor alarmCursor) {
        return scheduleJustOnce(alarmCursor.getUri(), alarmCursor.getHour(),
                alarmCursor.getMinute(), alarmCursor.getRingDate());
    }

    public ContentValues scheduleJustOnce(Uri alarmUri, int hour, int minute, long ringDate) {
        LogFacade.d(TAG, "Schedule just once alarm [" + alarmUri + "]");

        // Set when the stored date has passed, so the moved date is written back with the result.
        boolean forceScheduleTomorrow = false;
        DateTime nextAlarmDateTime = AlarmHelpers.withHourAndMinute(new DateTime(ringDate), hour, minute);

        // Rolls forward one day at a time, so a ring date several days old lands on the first
        // future occurrence of hour:minute.
        while (nextAlarmDateTime.isBeforeNow()) {
            nextAlarmDateTime = nextAlarmDateTime.plusDays(1);
            forceScheduleTomorrow = true;
        }

        setAlarm(nextAlarmDateTime.getMillis(), "com.tjeannin.alarm.activities.RingActivity.ACTION_RING", alarmUri);

        AlarmContentValuesBuilder builder = new AlarmContentValuesBuilder();

        builder.setRingTime(nextAlarmDateTime.getMillis());
        // Ring date is only returned when it changed; otherwise the stored value stays as is.
        if (forceScheduleTomorrow) {
            builder.setRingDate(nextAlarmDateTime.getMillis());
        }

        return builder.build();
    }

    //
    // REPEATING ALARM
    //

    private ContentValues scheduleRepeating(AlarmCursor alarmCursor) {
        return this.scheduleRepeating(alarmCursor.getUri(),
                alarmCursor.getHour(), alarmCursor.getMinute(), alarmCursor.getRepeatedDays());
    }

    @SuppressWarnings("WeakerAccess")
    public ContentValues scheduleRepeating(Uri alarmUri, int hour, int minute, String repeatedDays) {
        // repeatedDays is read one character per entry of CALENDAR_WEEK_DAYS, so it must be at
        // least that long; a shorter string throws.
        SparseBooleanArray repeatedDaysArray = new SparseBooleanArray(AlarmHelpers.CALENDAR_WEEK_DAYS.length);
        for (int i = 0 ; i < AlarmHelpers.CALENDAR_WEEK_DAYS.length; i++) {
            // Only '1' enables a day; any other character disables it.
            repeatedDaysArray.put(AlarmHelpers.CALENDAR_WEEK_DAYS[i], (repeatedDays.charAt(i) == '1'));
        }
        return scheduleRepeating(alarmUri, hour, minute, repeatedDaysArray);
    }

    @SuppressWarnings("WeakerAccess")
    public ContentValues scheduleRepeating(Uri alarmUri, int hour, int minute, SparseBooleanArray repeatedDaysArray) {
        LogFacade.d(TAG, "Schedule repeating alarm [" + alarmUri + "]");

        // Starts from now rather than a stored date, since repeating alarms have none.
        DateTime nextAlarmDateTime = AlarmHelpers.withHourAndMinute(new DateTime(), hour, minute);

        // Skips past times and disabled days. If no day is enabled this never ends, so callers
        // must only pass a repeating pattern with at least one day set.
        while (nextAlarmDateTime.isBeforeNow() || !repeatedDaysArray.get(nextAlarmDateTime.getDayOfWeek())) {
            nextAlarmDateTime = nextAlarmDateTime.plusDays(1);
        }

        setAlarm(nextAlarmDateTime.getMillis(), "com.tjeannin.alarm.activities.RingActivity.ACTION_RING", alarmUri);

        // Only the ring time is returned; repeat days are not changed.
        return new AlarmContentValuesBuilder()
                .setRingTime(nextAlarmDateTime.getMillis())
                .build();
    }

    //---------------------------------------------------
    // Low Level alarm scheduling methods
    //---------------------------------------------------

    //
    // ALARM
    //

    public boolean isScheduled(AlarmCursor alarmCursor) {
        return isScheduled(alarmCursor.getUri());
    }

    public boolean isScheduled(int alarmId) {
        return isScheduled(AlarmHelpers.getUri(alarmId));
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isScheduled(Uri alarmUri) {
        // The pending intent is matched by action and data, so ring and snooze for one alarm are
        // tracked separately.
        return checkIfPendingIntentExist("com.tjeannin.alarm.activities.RingActivity.ACTION_RING", alarmUri);
    }

    public void unSchedule(AlarmCursor cursor) {
        unSchedule(cursor.getUri());
    }

    public void unSchedule(int alarmId) {
        unSchedule(AlarmHelpers.getUri(alarmId));
    }

    public void unSchedule(Uri alarmUri) {
        // Must build an intent equal to the one scheduled, with the same receiver, action, data
        // and request code, or cancel misses it.
        PendingIntent pendingIntent = buildCancelPendingIntent("com.tjeannin.alarm.activities.RingActivity.ACTION_RING", alarmUri);
        alarmManager.cancel(pendingIntent);
        // Cancelling the pending intent too makes isScheduled return false afterwards.
        pendingIntent.cancel();

        LogFacade.d(TAG, "Unschedule alarm [" + alarmUri + "]");
    }

    //
    // SNOOZE
    //

    public ContentValues snooze(AlarmCursor cursor) {
        return snooze(cursor.getUri());
    }

    public ContentValues snooze(Uri alarmUri) {
        // Get the current time in millis to calculate the alarm snooze time.
        long alarmTime = System.currentTimeMillis() + PreferencesFacade.getSnoozeTime(context) * 60L * 1000;
        // Schedule the alarm to ring in the snooze way.
        setAlarm(alarmTime, "com.tjeannin.alarm.activities.RingActivity.ACTION_SNOOZE", alarmUri);
        // Return the snooze time as content values.
        return new AlarmContentValuesBuilder()
                .setSnoozeTime(alarmTime)
                .build();
    }

    public boolean isSnoozed(AlarmCursor alarmCursor) {
        return isSnoozed(alarmCursor.getUri());
    }

    public boolean isSnoozed(Uri snoozeUri) {
        return checkIfPendingIntentExist("com.tjeannin.alarm.activities.RingActivity.ACTION_SNOOZE", snoozeUri);
    }

    public boolean isSnoozed(int alarmId) {
        return isSnoozed(AlarmHelpers.getUri(alarmId));
    }

    public void unSnooze(AlarmCursor cursor) {
        unSnooze(cursor.getUri());
    }

    public void unSnooze(Uri alarmUri) {
        // Same match rules as unSchedule, but with the snooze action so the ring alarm is left
        // alone.
        PendingIntent pendingIntent = buildCancelPendingIntent("com.tjeannin.alarm.activities.RingActivity.ACTION_SNOOZE", alarmUri);

        alarmManager.cancel(pendingIntent);
        // Removes the pending intent so isSnoozed reports false.
        pendingIntent.cancel();

        LogFacade.d(TAG, "Unsnoozed alarm [" + alarmUri + "]");
    }

    public void unSnooze(int alarmId) {
        unSnooze(AlarmHelpers.getUri(alarmId));
    }

    //---------------------------------------------------
    // Other util methods
    //---------------------------------------------------

    /**
     * Generate a new PendingIntent to setup alarm or snooze with the alarmManager.
     *
     * @param action Either the ring action or the snooze action.
     * @param alarmUri Uri associated to the alarm to ring (ring or snooze).
     *
     * @return A generic PendingIntent that will be used to setup alarm or snooze.
     */
    private PendingIntent buildPendingIntent(String action, Uri alarmUri) {
        Intent ringIntent = new Intent(context, RingReceiver.class);
        ringIntent.setData(alarmUri);
        ringIntent.setAction(action);
        // FLAG_CANCEL_CURRENT drops any earlier intent for the same alarm and action, so
        // rescheduling replaces rather than duplicates it.
        return PendingIntent.getBroadcast(context, 0, ringIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Generate a new PendingIntent to cancel alarm or snooze with the alarmManager.
     *
     * @param action Either the ring action or the snooze action.
     * @param alarmUri Uri associated to the alarm to ring (ring or snooze).
     *
     * @return A generic PendingIntent that will be used to cancel alarm or snooze.
     */
    private PendingIntent buildCancelPendingIntent(String action, Uri alarmUri) {
        Intent ringIntent = new Intent(context, RingReceiver.class);
        ringIntent.setData(alarmUri);
        ringIntent.setAction(action);
        // Flags 0 return the existing intent if present, otherwise create one; either way cancel
        // then applies.
        return PendingIntent.getBroadcast(context, 0, ringIntent, 0);
    }

    /**
     * Verify if a PendingIntent exists for the specified action & alarmUri.
     *
     * @param action Either the ring action or the snooze action.
     * @param alarmUri Uri associated to the alarm to ring (ring or snooze).
     * @return True if a PendingIntent exists, false otherwise.
     */
    private boolean checkIfPendingIntentExist(String action, Uri alarmUri) {
        Intent checkIntent = new Intent(context, RingReceiver.class);
        checkIntent.setData(alarmUri);
        checkIntent.setAction(action);
        // FLAG_NO_CREATE returns null when nothing matches, so this check never creates an intent.
        return PendingIntent.getBroadcast(context, 0, checkIntent,
                PendingIntent.FLAG_NO_CREATE) != null;
    }
}
