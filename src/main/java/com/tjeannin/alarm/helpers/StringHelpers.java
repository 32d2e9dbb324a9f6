/*
 * Formats alarm text for display: the time left until a trigger, the days an alarm repeats on or
 * its single date, a clock time in the device's 12- or 24-hour style, and weekday names. Day sets
 * are SparseBooleanArrays keyed by the Joda constants in AlarmHelpers.CALENDAR_WEEK_DAYS, read in
 * Monday-first order.
 */
package com.tjeannin.alarm.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;

import com.tjeannin.alarm.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class StringHelpers {

    public static String getRemainingTime(Context context, final long triggerTime) {
        // Integer division truncates the remainder, so 1 day, 3 h, 5 min and 40 s ahead yields
        // days 1, hours 3, minutes 5.
        long diff = triggerTime - System.currentTimeMillis();

        long hours = diff / (1000 * 60 * 60);
        long minutes = (diff / (1000 * 60)) % 60;

        long days = hours / 24;
        hours = hours % 24;

        // These values only feed the template index below, where -1 marks a part that is zero or
        // negative.
        long daysU = (days > 0) ? days : -1;
        long hoursU = (hours > 0) ? hours : -1;
        long minutesU = (minutes > 0) ? minutes : -1;

        String daysString = "";
        String hoursString = "";
        String minutesString = "";

        if (days != 0) {
            daysString = context.getResources().getQuantityString(R.plurals.day, (int) days, days);
        }
        if (hours != 0) {
            hoursString = context.getResources().getQuantityString(R.plurals.hour, (int) hours, hours);
        }
        if (minutes != 0) {
            minutesString = context.getResources().getQuantityString(R.plurals.minute, (int) minutes, minutes);
        }
        // The bits are 1 for days, 2 for hours and 4 for minutes, selecting one of eight
        // templates; 1 day, 0 hours and 5 minutes gives index 5, and under a minute left gives
        // index 0.
        int arrayId = 0;
        if (daysU != -1) arrayId += 1;
        if (hoursU != -1) arrayId += 2;
        if (minutesU != -1) arrayId += 4;

        String[] strings = context.getResources().getStringArray(R.array.alarm_set);
        // Every template receives all three strings in order, and the strings for zero parts are
        // empty.
        return String.format(strings[arrayId], daysString, hoursString, minutesString);
    }

    public static String getRepeatedDays(Context context, SparseBooleanArray repeating_days) {
        Resources resources = context.getResources();

        boolean allDays = true;
        for (int day : AlarmHelpers.CALENDAR_WEEK_DAYS) {
            if (!repeating_days.get(day)) {
                allDays = false;
                break;
            }
        }

        if (allDays) {
            return resources.getString(R.string.every_day);
        }

        boolean weekendOnly = true;
        for (int i = 0; i < AlarmHelpers.CALENDAR_WEEK_DAYS.length; i++) {
            // XOR marks a mismatch: for the weekend case, indexes 0 to 4 must be unset and indexes
            // 5 to 6 must be set.
            if (i > 4 ^ repeating_days.get(AlarmHelpers.CALENDAR_WEEK_DAYS[i])) {
                weekendOnly = false;
                break;
            }
        }

        if (weekendOnly) {
            return resources.getString(R.string.weekend);
        }

        boolean weekdaysOnly = true;
        for (int i = 0; i < AlarmHelpers.CALENDAR_WEEK_DAYS.length; i++) {
            // The mirror test: indexes 0 to 4 must be set and indexes 5 to 6 must be unset.
            if (i < 5 ^ repeating_days.get(AlarmHelpers.CALENDAR_WEEK_DAYS[i])) {
                weekdaysOnly = false;
                break;
            }
        }

        if (weekdaysOnly) {
            return resources.getString(R.string.weekdays);
        }

        StringBuilder builder = new StringBuilder();

        // Falls back to abbreviated day names, each followed by a space, so Monday and Thursday
        // give "Mon Thu " in English; an empty set gives "".
        for (int calendarWeekDay : AlarmHelpers.CALENDAR_WEEK_DAYS) {
            if (repeating_days.get(calendarWeekDay)) {
                builder.append(DateTimeFormat.forPattern("E ")
                        .print(new DateTime().withDayOfWeek(calendarWeekDay)));
            }
        }

        return builder.toString();
    }

    public static String getSelectedDay(Context context, final long activeTime) {

        if (DateUtils.isToday(activeTime)) {
            return context.getString(R.string.today);
        } else if (DateUtils.isToday(activeTime - DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.tomorrow);
        }

        String fullDate = DateUtils.formatDateTime(context, activeTime,
                DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE);

        // Only the first character is upper-cased, so locales that print the weekday in lower case
        // still start with a capital.
        return fullDate.substring(0, 1).toUpperCase(Locale.getDefault()) + fullDate.substring(1);
    }

    public static String getActiveDays(Context context, boolean repeating, SparseBooleanArray repeatingDays, final long activeDate) {
        return repeating ? getRepeatedDays(context, repeatingDays) : getSelectedDay(context, activeDate);
    }

    public static String getTime(Context context, int hour, int minute) {
        // The pattern omits seconds, and a null context falls back to 24-hour format; toLowerCase
        // turns the "PM" marker into "pm".
        LocalTime dateTime = new LocalTime().withHourOfDay(hour).withMinuteOfHour(minute);

        String patternString = (context == null || DateFormat.is24HourFormat(context)) ? "HH:mm" : "h:mm aa";
        return dateTime.toString(patternString).toLowerCase();

    }

    public static String getWeekday(int dayOfWeek) {
        // dayOfWeek must be a Joda constant from 1 to 7, otherwise withDayOfWeek throws; the name
        // is printed in the default locale.
        String dayString = DateTimeFormat.forPattern("EEEE").print(new DateTime().withDayOfWeek(dayOfWeek));
        return dayString.substring(0, 1).toUpperCase() + dayString.substring(1);
    }
}
