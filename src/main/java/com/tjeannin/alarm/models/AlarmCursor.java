/*
 * Wraps a query cursor on the alarms table and turns the current row's columns into typed values,
 * looking each column up by name on every call. Integer columns that hold flags read as booleans.
 * The repeated-days string decodes back into a day map, and the row id yields the plain and
 * managed content URIs. getContentValues copies whichever known columns the projection holds into
 * an AlarmContentValuesBuilder, so a row can be rewritten or copied.
 */
package com.tjeannin.alarm.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.providers.AlarmContract;

public class AlarmCursor extends CursorWrapper implements AlarmContract {

    /**
     * Creates a cursor wrapper.
     *
     * @param cursor The underlying cursor to wrap.
     */
    public AlarmCursor(Cursor cursor) {
        super(cursor);
    }

    public int getId() {
        return getInt(getColumnIndex(COLUMN_ID));
    }

    public int getHour() {
        return getInt(getColumnIndex(COLUMN_HOUR));
    }

    public int getMinute() {
        return getInt(getColumnIndex(COLUMN_MINUTE));
    }

    public long getSnoozeTime() {
        return getLong(getColumnIndex(COLUMN_SNOOZE_TIME));
    }

    public long getRingTime() {
        return getLong(getColumnIndex(COLUMN_RING_TIME));
    }

    public long getRingDate() {
        return getLong(getColumnIndex(COLUMN_RING_DATE));
    }

    public boolean isActive() {
        // Flags are stored as INTEGER, and any non-zero value reads as true.
        return getInt(getColumnIndex(COLUMN_ACTIVE)) != 0;
    }

    public boolean isSnoozed() {
        return getInt(getColumnIndex(COLUMN_SNOOZED)) != 0;
    }

    public boolean isDroppedAfterRing() {
        return getInt(getColumnIndex(COLUMN_DROP_AFTER_RING)) != 0;
    }

    public String getName() {
        return getString(getColumnIndex(COLUMN_NAME));
    }

    public String getRingtoneUri() {
        return getString(getColumnIndex(COLUMN_RINGTONE_URI));
    }

    public String getRingtoneTitle() {
        return getString(getColumnIndex(COLUMN_RINGTONE_TITLE));
    }

    /**
     * Both URIs are derived from getId(), so COLUMN_ID must be in the cursor's projection.
     */
    public Uri getUri() {
        return AlarmHelpers.getUri(getId());
    }

    public Uri getManagedUri() {
        return AlarmHelpers.getManagedUri(getId());
    }

    /**
     * Copies only the columns present in this cursor's projection, since getColumnIndex returns -1
     * for absent ones, so a narrow projection gives partial values. The id is never copied.
     */
    public ContentValues getContentValues() {
        AlarmContentValuesBuilder builder = new AlarmContentValuesBuilder();

        if (getColumnIndex(COLUMN_HOUR) != -1) builder.setHour(getHour());
        if (getColumnIndex(COLUMN_MINUTE) != -1) builder.setMinute(getMinute());
        if (getColumnIndex(COLUMN_RING_TIME) != -1) builder.setRingTime(getRingTime());
        if (getColumnIndex(COLUMN_SNOOZE_TIME) != -1) builder.setSnoozeTime(getSnoozeTime());
        if (getColumnIndex(COLUMN_ACTIVE) != -1) builder.setActive(isActive());
        if (getColumnIndex(COLUMN_SNOOZED) != -1) builder.setSnoozed(isSnoozed());
        if (getColumnIndex(COLUMN_NAME) != -1) builder.setName(getName());
        if (getColumnIndex(COLUMN_REPEATED_DAYS) != -1) builder.setRepeatedDays(getRepeatedDays());
        if (getColumnIndex(COLUMN_RINGTONE_URI) != -1) builder.setRingtoneUri(getRingtoneUri());
        if (getColumnIndex(COLUMN_RINGTONE_TITLE) != -1) builder.setRingtoneTitle(getRingtoneTitle());
        if (getColumnIndex(COLUMN_RING_DATE) != -1) builder.setRingDate(getRingDate());
        if (getColumnIndex(COLUMN_DROP_AFTER_RING) != -1) builder.setDroppedAfterRing(isDroppedAfterRing());

        return builder.build();
    }

    /**
     * Decodes the string by position: character i gives the flag for CALENDAR_WEEK_DAYS[i], and
     * only '1' means on. For example, with a seven-day array, "1000001" marks just the first and
     * last days. A string shorter than the array throws StringIndexOutOfBoundsException from
     * charAt.
     */
    public SparseBooleanArray getRepeatedDays() {
        String activeDays = getString(getColumnIndex(COLUMN_REPEATED_DAYS));
        SparseBooleanArray repeatedDays = new SparseBooleanArray(AlarmHelpers.CALENDAR_WEEK_DAYS.length);

        for (int i = 0; i < AlarmHelpers.CALENDAR_WEEK_DAYS.length; i++) {
            repeatedDays.put(AlarmHelpers.CALENDAR_WEEK_DAYS[i], activeDays.charAt(i) == '1');
        }
        return repeatedDays;
    }

    /**
     * Compares the raw stored string, so any value other than exactly "0000000", including one of
     * a different length, counts as repeating.
     */
    public boolean isRepeating() {
        String repeatedDays = getString(getColumnIndex(COLUMN_REPEATED_DAYS));
        return !repeatedDays.equals("0000000");
    }
}
