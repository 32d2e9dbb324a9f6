/*
 * Builds the ContentValues for an alarm row, keyed by the AlarmContract column names, through
 * chained setters that each put one column and return the builder. A builder starts empty,
 * presized, or from AlarmHelpers' default values. build() hands back the map that the setters
 * filled. Repeated days can be given either as a map keyed by calendar day or as the stored
 * '0'/'1' string that AlarmCursor reads back.
 */
package com.tjeannin.alarm.models;

import android.content.ContentValues;
import android.util.SparseBooleanArray;

import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.providers.AlarmContract;

public class AlarmContentValuesBuilder implements AlarmContract {

    /**
     * The single map that every setter writes into; a later put for the same column replaces the
     * earlier value.
     */
    private ContentValues contentValues;

    public AlarmContentValuesBuilder() {
        contentValues = new ContentValues();
    }

    /**
     * With true, the builder starts from AlarmHelpers.getDefaultContentValues(), so later setters
     * only overwrite the defaults they name and every other default stays.
     */
    public AlarmContentValuesBuilder(boolean setAlarmWithDefaultSettings) {
        if (setAlarmWithDefaultSettings) {
            contentValues = AlarmHelpers.getDefaultContentValues();
        } else {
            contentValues = new ContentValues();
        }
    }

    public AlarmContentValuesBuilder(int size) {
        contentValues = new ContentValues(size);
    }

    /**
     * Returns the live map rather than a snapshot, so setter calls made after build() still change
     * the returned values.
     */
    public ContentValues build() {
        return contentValues;
    }

    public AlarmContentValuesBuilder setId(int id) {
        contentValues.put(COLUMN_ID, id);
        return this;
    }

    public AlarmContentValuesBuilder setHour(int hour) {
        contentValues.put(COLUMN_HOUR, hour);
        return this;
    }

    public AlarmContentValuesBuilder setMinute(int minute) {
        contentValues.put(COLUMN_MINUTE, minute);
        return this;
    }

    public AlarmContentValuesBuilder setSnoozeTime(long time) {
        contentValues.put(COLUMN_SNOOZE_TIME, time);
        return this;
    }

    public AlarmContentValuesBuilder setRingTime(long time) {
        contentValues.put(COLUMN_RING_TIME, time);
        return this;
    }

    public AlarmContentValuesBuilder setRingDate(long date) {
        contentValues.put(COLUMN_RING_DATE, date);
        return this;
    }

    public AlarmContentValuesBuilder setActive(boolean active) {
        contentValues.put(COLUMN_ACTIVE, active);
        return this;
    }

    public AlarmContentValuesBuilder setSnoozed(boolean snoozed) {
        contentValues.put(COLUMN_SNOOZED, snoozed);
        return this;
    }

    public AlarmContentValuesBuilder setDroppedAfterRing(boolean droppedAfterRing) {
        contentValues.put(COLUMN_DROP_AFTER_RING, droppedAfterRing);
        return this;
    }

    public AlarmContentValuesBuilder setName(String name) {
        contentValues.put(COLUMN_NAME, name);
        return this;
    }

    public AlarmContentValuesBuilder setRingtoneUri(String ringtoneUri) {
        contentValues.put(COLUMN_RINGTONE_URI, ringtoneUri);
        return this;
    }

    public AlarmContentValuesBuilder setRingtoneTitle(String title) {
        contentValues.put(COLUMN_RINGTONE_TITLE, title);
        return this;
    }

    /**
     * Encodes the days as one character per entry of AlarmHelpers.CALENDAR_WEEK_DAYS, in that
     * array's order: '1' where the day maps to true, '0' otherwise, including days absent from the
     * array. For example, with seven days where only the first and third are true, the stored
     * string is "1010000".
     */
    public AlarmContentValuesBuilder setRepeatedDays(SparseBooleanArray repeatDays) {
        StringBuilder activeDays = new StringBuilder();

        for (int day : AlarmHelpers.CALENDAR_WEEK_DAYS) {
            activeDays.append(repeatDays.get(day)? "1": "0");
        }
        contentValues.put(COLUMN_REPEATED_DAYS, activeDays.toString());
        return this;
    }

    /**
     * Stores the string unchecked. It must use the same one-character-per-day layout, because
     * AlarmCursor.getRepeatedDays and the "0000000" tests depend on it.
     */
    public AlarmContentValuesBuilder setRepeatedDays(String days) {
        contentValues.put(COLUMN_REPEATED_DAYS, days);
        return this;
    }
}
