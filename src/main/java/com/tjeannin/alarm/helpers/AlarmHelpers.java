/*
 * Builds alarm dialogs, runs content provider operations on alarms, converts between alarm ids and
 * content URIs, and supplies default column values. Delete and rename go through the application's
 * shared async query handler against the "managed" form of an alarm URI. Creation uses its own
 * handler so it can post an AlarmCreatedEvent carrying the new row's URI on the default event bus.
 * withHourAndMinute sets a time of day on a date and falls back to the zone's next transition when
 * a daylight-saving gap skips that time.
 */
package com.tjeannin.alarm.helpers;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.applications.AlarmApplication;
import com.tjeannin.alarm.events.AlarmCreatedEvent;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.IllegalInstantException;

public class AlarmHelpers {

    /**
     * Joda day-of-week constants in Monday-first order; StringHelpers relies on indexes 0 to 4
     * being weekdays and 5 to 6 being the weekend.
     */
    public final static int[] CALENDAR_WEEK_DAYS = new int[]{
            DateTimeConstants.MONDAY,
            DateTimeConstants.TUESDAY,
            DateTimeConstants.WEDNESDAY,
            DateTimeConstants.THURSDAY,
            DateTimeConstants.FRIDAY,
            DateTimeConstants.SATURDAY,
            DateTimeConstants.SUNDAY
    };

    public static void showDeleteAlarmDialog(Activity context, final Uri alarmUri) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.you_sure_you_want_to_delete)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes through the managed URI with an empty selection, and no
                                // completion callback is observed here.
                                AlarmApplication.getAsyncQueryHandler()
                                        .startDelete(0, null, getManagedUri(alarmUri), "", null);
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public static void showRenameAlarmDialog(Activity context,
                                             final Uri alarmUri,
                                             String alarmName) {

        View view = LayoutInflater.from(context).inflate(R.layout.alarm_name_dialog, null);
        // Read inside the OK listener, so the saved name is whatever the field holds when the
        // button fires, not the value passed in.
        final TextView alarmName_EditTextView =
                (TextView) view.findViewById(R.id.alarm_name_dialog_edittext);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alarm_name)
                .setView(view)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlarmApplication.getAsyncQueryHandler()
                                        .startUpdate(0,
                                                null,
                                                getManagedUri(alarmUri),
                                                new AlarmContentValuesBuilder()
                                                        .setName(alarmName_EditTextView.getText().toString())
                                                        .build(),
                                                "",
                                                null);
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create();


        alarmName_EditTextView.setText(alarmName);
        alarmName_EditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard acts like tapping OK, and the button is checked
                // for null before it is clicked; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }

                    return true;
                }

                return false;
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog so the name can be edited
            // immediately.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.show();

    }

    public static void createAlarm(ContentResolver contentResolver) {
        // A separate anonymous handler is used instead of the shared one so that onInsertComplete
        // can publish the URI of the inserted alarm.
        new AsyncQueryHandler(contentResolver) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                EventBus.getDefault().post(new AlarmCreatedEvent(uri));
            }
        }.startInsert(
                0,
                null,
                AlarmContract.CONTENT_URI_MANAGED,
                new AlarmContentValuesBuilder(true).setActive(true).build()
        );
    }

    /**
     * Column defaults for a new alarm: 8:30, inactive, not snoozed, drop_after_ring set, empty
     * name, the system default alarm ringtone, and active_days "1111111" with all seven flags set.
     */
    public static ContentValues getDefaultContentValues() {
        ContentValues defaultContentValues = new ContentValues();

        defaultContentValues.put("hour", 8);
        defaultContentValues.put("minute", 30);
        defaultContentValues.put("snooze_time", 0);
        defaultContentValues.put("ring_time", 0);
        defaultContentValues.put("ring_date", 0);
        defaultContentValues.put("active", false);
        defaultContentValues.put("snoozed", false);
        defaultContentValues.put("drop_after_ring", true);
        defaultContentValues.put("name", "");
        defaultContentValues.put("ringtone_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        defaultContentValues.put("ringtone_title", "");
        defaultContentValues.put("active_days", "1111111");

        return defaultContentValues;
    }

    /**
     * For id 5 this gives CONTENT_URI/5.
     */
    public static Uri getUri(int alarmId) {
        return Uri.withAppendedPath(AlarmContract.CONTENT_URI, String.valueOf(alarmId));
    }

    /**
     * For id 5 this gives CONTENT_URI/5/managed.
     */
    public static Uri getManagedUri(int alarmId) {
        return getManagedUri(getUri(alarmId));
    }

    /**
     * Parses the last path segment, so it works on plain alarm URIs; on a managed URI the last
     * segment is "managed" and parseInt throws NumberFormatException.
     */
    public static int getId(Uri uri) {
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static Uri getManagedUri(Uri uri) {
        return Uri.withAppendedPath(uri, "managed");
    }

    /**
     * Queries the plain, non-managed URI for a single alarm and positions the cursor on its first
     * row; if no row matches, moveToFirst leaves the cursor unpositioned. The caller owns the
     * returned cursor and is responsible for closing it.
     */
    public static AlarmCursor getAlarmCursor(ContentResolver contentResolver, int alarmId) {
        AlarmCursor cursor = new AlarmCursor(contentResolver.query(getUri(alarmId),
                null,
                "",
                null,
                ""));

        cursor.moveToFirst();

        return cursor;
    }

    @NonNull
    public static DateTime withHourAndMinute(DateTime localDateTime, int hour, int minute) {
        try {
            // Zeroing the millis of day first drops seconds and milliseconds, so a successful
            // result is exactly hour:minute:00.000 on the same date.
            return localDateTime
                    .withMillisOfDay(0)
                    .withHourOfDay(hour)
                    .withMinuteOfHour(minute);
        } catch (IllegalFieldValueException e) {
            // The requested time may not exist on this day because of a DST gap.
            if (e.getCause() instanceof IllegalInstantException) {
                // Ask the default time zone for the next DST transition after the start of the day.
                final DateTime atStartOfDay = localDateTime.withMillisOfDay(0);
                final long nextTransition = DateTimeZone.getDefault().nextTransition(atStartOfDay.getMillis());
                // Example: where clocks jump from 02:00 to 03:00, asking for 02:30 fails, and the
                // transition instant is returned instead, so the requested minute is lost.
                final DateTime transitionTime = new DateTime(nextTransition);

                // check if it is in the same day
                if (transitionTime.withTimeAtStartOfDay().equals(atStartOfDay.withTimeAtStartOfDay())) {
                    return transitionTime;
                }
            }
            throw e;
        }
    }
}
