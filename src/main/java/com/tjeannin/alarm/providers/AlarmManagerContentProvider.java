/*
 * Makes writes through URIs ending in "managed" also keep system alarms, snoozes and notifications
 * in step with the alarm rows. Each managed call strips the "managed" segment, performs the plain
 * database operation on the remaining URI, and then schedules, unschedules, snoozes or refreshes
 * notifications through the two facades. Values computed by the facades are written back with
 * update on the plain URI, so they never re-enter the managed branch. Calls on any other URI go
 * straight to the database. onCreate builds the facades and the URI matcher, so it must run before
 * any call.
 */
package com.tjeannin.alarm.providers;

import static com.tjeannin.alarm.providers.AlarmContract.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.events.ToastEvent;
import com.tjeannin.alarm.facades.AlarmManagerFacade;
import com.tjeannin.alarm.facades.NotificationManagerFacade;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.models.AlarmCursor;

import org.greenrobot.eventbus.EventBus;

public abstract class AlarmManagerContentProvider extends AlarmContentProvider {

    public static final String URI_MANAGED_SEGMENT = "managed";

    /**
     * The match codes UriMatcher returns, and the codes the subclass tests against.
     */
    protected static final int MANAGED = 0;
    protected static final int UNIQUE_ALARM = 1;
    protected static final int ALL_ALARMS = 2;

    // Columns that trigger the alarm update mechanisms.
    private static final String[] MANAGED_COLUMNS = new String[]{
            COLUMN_HOUR,
            COLUMN_MINUTE,
            COLUMN_REPEATED_DAYS,
            COLUMN_RING_DATE,
            COLUMN_ACTIVE,
            COLUMN_SNOOZED
    };

    /**
     * Set only in onCreate when a context exists, and used only on the managed paths.
     */
    private AlarmManagerFacade alarmManagerFacade;
    private NotificationManagerFacade notificationManagerFacade;

    protected UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            this.alarmManagerFacade = new AlarmManagerFacade(context.getApplicationContext());
            this.notificationManagerFacade = new NotificationManagerFacade(context);
        }

        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Because '#' matches digits only, "alarms/managed" is never taken as an alarm id.
        // "alarms/5/managed" targets one alarm, and "alarms/managed" targets every alarm that
        // matches the selection.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "alarms", ALL_ALARMS);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "alarms/#", UNIQUE_ALARM);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "alarms/" + URI_MANAGED_SEGMENT, MANAGED);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "alarms/#/" + URI_MANAGED_SEGMENT, MANAGED);
        return super.onCreate();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == MANAGED) {

            Uri elementUri = removeLastPathSegment(uri);

            if (uriMatcher.match(elementUri) == ALL_ALARMS) {
                // The ids are queried with the same selection before the delete, because once the
                // rows are gone their scheduled alarms, snoozes and notifications can no longer be
                // found and cleared.
                AlarmCursor alarms = new AlarmCursor(query(elementUri, new String[]{COLUMN_ID}, selection, selectionArgs, null));
                if (alarms.moveToFirst()) {
                    do {
                        alarmManagerFacade.unSchedule(alarms.getUri());
                        alarmManagerFacade.unSnooze(alarms.getUri());
                        notificationManagerFacade.removeSnoozeNotification(alarms.getUri());
                    } while (alarms.moveToNext());
                }
                alarms.close();
            } else if (uriMatcher.match(elementUri) == UNIQUE_ALARM) {
                alarmManagerFacade.unSchedule(elementUri);
                alarmManagerFacade.unSnooze(elementUri);
                notificationManagerFacade.removeSnoozeNotification(elementUri);
            }

            // The rows are deleted only after their system state is cleared, and the pending-alarm
            // notification is refreshed only if at least one row went.
            int rowsDeleted = super.delete(elementUri, selection, selectionArgs);

            if (rowsDeleted > 0) {
                notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
            }
            return rowsDeleted;

        } else {
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == MANAGED) {

            Uri elementUri = super.insert(removeLastPathSegment(uri), values);

            // A managed insert needs COLUMN_ACTIVE and COLUMN_SNOOZED in the values, because
            // getAsBoolean returns null for a missing key and the if unboxes it.
            if (values.getAsBoolean(COLUMN_ACTIVE)) {
                scheduleAndUpdate(elementUri, values);
                notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
            }

            if (values.getAsBoolean(COLUMN_SNOOZED)) {
                // The snooze facade returns the column values to store, and they are written to
                // the new row through its plain URI.
                update(elementUri, alarmManagerFacade.snooze(elementUri), "", null);
                notificationManagerFacade.showSnoozeNotification(elementUri);
            }

            return elementUri;

        } else {
            return super.insert(uri, values);
        }
    }

    /**
     * Schedules from the inserted values rather than from the stored row. "0000000" means a
     * one-shot alarm on COLUMN_RING_DATE, and any other day string means a repeating alarm.
     * COLUMN_REPEATED_DAYS must be present, because equals is called on it. A non-null result is
     * written back to the row.
     */
    private void scheduleAndUpdate(Uri elementUri, ContentValues values) {
        ContentValues scheduleResult;
        if (values.getAsString(COLUMN_REPEATED_DAYS).equals("0000000")) {
            scheduleResult = alarmManagerFacade.scheduleJustOnce(
                    elementUri,
                    values.getAsInteger(COLUMN_HOUR),
                    values.getAsInteger(COLUMN_MINUTE),
                    values.getAsLong(COLUMN_RING_DATE)
            );
        } else {
            scheduleResult = alarmManagerFacade.scheduleRepeating(
                    elementUri,
                    values.getAsInteger(COLUMN_HOUR),
                    values.getAsInteger(COLUMN_MINUTE),
                    values.getAsString(COLUMN_REPEATED_DAYS)
            );
        }
        if (scheduleResult != null) {
            update(elementUri, scheduleResult, "", null);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == MANAGED) {

            Uri elementUri = removeLastPathSegment(uri);
            // The database is written first so that queryAndManage reads the new values when it
            // rescheduling.
            int updatedRows = super.update(elementUri, values, selection, selectionArgs);
            // Counts how many of the six trigger columns the values contain; a key counts even
            // when its value is null.
            int triggerColumnCount = numberOfColumns(MANAGED_COLUMNS, values);

            if (uriMatcher.match(elementUri) == ALL_ALARMS) {
                // For a bulk update, any trigger column reschedules every matching row, and no
                // toast is shown.
                if (triggerColumnCount > 0) {
                    queryAndManage(elementUri, selection, selectionArgs, false);
                    notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
                }

            } else if (uriMatcher.match(elementUri) == UNIQUE_ALARM) {

                // One trigger column gets narrow handling. For example, {active: false} only
                // unschedules the alarm, and {snoozed: true} snoozes it and shows a notification.
                // {active: true} or a lone new hour falls through to a full reschedule with a
                // toast. {hour, minute} counts 2 and reschedules without a toast.
                switch (triggerColumnCount) {
                    case 0:
                        break;
                    case 1:
                        if (values.containsKey(COLUMN_ACTIVE) && values.getAsBoolean(COLUMN_ACTIVE) == false) {
                            alarmManagerFacade.unSchedule(elementUri);
                        } else if (values.containsKey(COLUMN_SNOOZED) && values.getAsBoolean(COLUMN_SNOOZED) == false) {
                            alarmManagerFacade.unSnooze(elementUri);
                            notificationManagerFacade.removeSnoozeNotification(elementUri);
                        } else if (values.containsKey(COLUMN_SNOOZED) && values.getAsBoolean(COLUMN_SNOOZED) == true) {
                            update(elementUri, alarmManagerFacade.snooze(elementUri), "", null);
                            notificationManagerFacade.showSnoozeNotification(elementUri);
                        } else {
                            queryAndManage(elementUri, selection, selectionArgs, true);
                        }
                        notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
                        break;
                    default:
                        queryAndManage(elementUri, selection, selectionArgs, false);
                        notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings();
                        break;
                }
            }
            return updatedRows;

        } else {
            return super.update(uri, values, selection, selectionArgs);
        }
    }

    /**
     * Re-reads the matching rows with just the columns the facades need. For each row, an active
     * alarm is scheduled and its computed values, including COLUMN_RING_TIME, are stored; an
     * inactive one is unscheduled. A snoozed alarm is snoozed and its notification shown;
     * otherwise both are cleared. When asked, a toast saying how long until the ring time is
     * posted on the EventBus.
     */
    private void queryAndManage(Uri elementUri, String selection, String[] selectionArgs, boolean showToastMessage) {

        AlarmCursor alarms = new AlarmCursor(query(
                elementUri,
                new String[]{
                        COLUMN_ID, COLUMN_HOUR, COLUMN_MINUTE,
                        COLUMN_ACTIVE, COLUMN_SNOOZED,
                        COLUMN_RING_DATE, COLUMN_REPEATED_DAYS
                },
                selection, selectionArgs, ""
        ));

        if (alarms.moveToFirst()) {
            do {
                if (alarms.isActive()) {
                    ContentValues updatedValues = alarmManagerFacade.schedule(alarms);
                    update(alarms.getUri(), updatedValues, "", null);
                    if (showToastMessage && getContext() != null) {
                        try {
                            String toast = getContext().getString(R.string.alarm_set)
                                    + ' ' + StringHelpers.getRemainingTime(getContext(), updatedValues.getAsLong(AlarmContract.COLUMN_RING_TIME));
                            EventBus.getDefault().post(new ToastEvent(toast));
                        } catch (RuntimeException e) {
                            // Failing to show the toast is ignored.
                        }
                    }
                } else {
                    alarmManagerFacade.unSchedule(alarms.getUri());
                }

                if (alarms.isSnoozed()) {
                    ContentValues updatedValues = alarmManagerFacade.snooze(alarms);
                    update(alarms.getUri(), updatedValues, "", null);
                    notificationManagerFacade.showSnoozeNotification(alarms.getUri());
                } else {
                    alarmManagerFacade.unSnooze(alarms.getUri());
                    notificationManagerFacade.removeSnoozeNotification(alarms.getUri());
                }
            } while (alarms.moveToNext());
        }
        alarms.close();
    }

    /**
     * Counts which of the given column names are present as keys in the values, whatever their
     * values are.
     */
    protected int numberOfColumns(final String[] columns, ContentValues contentValues) {
        int currentCount = 0;
        for (String contentMember : columns) {
            if (contentValues.containsKey(contentMember)) {
                currentCount++;
            }
        }
        return currentCount;
    }

    protected Uri removeLastPathSegment(Uri uri) {
        // Cuts at the last '/'. For example, .../alarms/managed becomes .../alarms, and
        // .../alarms/5/managed becomes .../alarms/5.
        return Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf("/")));
    }
}
