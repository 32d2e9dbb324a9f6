/*
 * Static wrappers around android.util.Log that write nothing unless the shared LOGS flag is true,
 * checked on every call. The two extra d overloads turn an AlarmCursor row or an Intent into
 * bracketed "[field] " pieces appended to the message. An AlarmCursor is rendered column by
 * column, only for columns it actually has. An Intent is rendered from its action, data and
 * extras. A null cursor or intent logs just the message.
 */
package com.tjeannin.alarm.facades;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.tjeannin.alarm.models.AlarmCursor;

@SuppressWarnings("unused")
public class LogFacade {

    /**
     * Public, static and not final, so it defaults to false and every method stays silent until
     * some code sets it to true.
     */
    public static boolean LOGS;

    /**
     * Each single-message wrapper is a plain guard around Log, so flipping LOGS takes effect on
     * the next call.
     */
    public static void i(String tag, String msg) {
        if (LOGS)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOGS)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable exception) {
        if (LOGS)
            Log.e(tag, msg, exception);
    }

    public static void d(String tag, String msg) {
        if (LOGS)
            Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (LOGS)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (LOGS)
            Log.w(tag, msg);
    }

    /**
     * Reads the cursor's current row; getColumnIndex returns -1 for a column missing from the
     * projection, so that field is skipped rather than throwing.
     */
    public static void d(String tag, String message, AlarmCursor alarmCursor) {
        if (LOGS) {
            if (alarmCursor != null) {
                StringBuilder builder = new StringBuilder();

                if (alarmCursor.getColumnIndex("_id") != -1) {
                    builder.append(addBrackets("_id"
                            + "|" + alarmCursor.getId()));
                }
                if (alarmCursor.getColumnIndex("name") != -1) {
                    builder.append(addBrackets("name"
                            + "|" + alarmCursor.getName()));
                }
                if (alarmCursor.getColumnIndex("hour") != -1) {
                    builder.append(addBrackets("hour"
                            + "|" + alarmCursor.getHour()));
                }
                if (alarmCursor.getColumnIndex("minute") != -1) {
                    builder.append(addBrackets("minute"
                            + "|" + alarmCursor.getMinute()));
                }
                // ring_time and then either active_days (repeating) or ring_date (one-off) are
                // appended only when the alarm is active. Example: an active repeating alarm gives
                // "[active|true] [ring_time|…] [active_days|…] ".
                if (alarmCursor.getColumnIndex("active") != -1) {
                    builder.append(addBrackets("active"
                            + "|" + alarmCursor.isActive()));
                    if (alarmCursor.isActive()) {
                        if (alarmCursor.getColumnIndex("ring_time") != -1) {
                            // The "h:mm aa" pattern gives 12-hour time with an AM/PM marker;
                            // getRingTime is treated as epoch millis.
                            builder.append(addBrackets("ring_time"
                                    + "|" + DateFormat.format("dd/MM/yy h:mm aa", alarmCursor.getRingTime())));
                        }
                        if (alarmCursor.isRepeating()) {
                            if (alarmCursor.getColumnIndex("active_days") != -1) {
                                builder.append(addBrackets("active_days"
                                        + "|" + alarmCursor.getRepeatedDays()));
                            }
                        } else {
                            if (alarmCursor.getColumnIndex("ring_date") != -1) {
                                builder.append(addBrackets("ring_date"
                                        + "|" + DateFormat.format("dd/MM/yy", alarmCursor.getRingDate())));
                            }
                        }
                    }
                }
                // snooze_time is shown only when the row says the alarm is snoozed.
                if (alarmCursor.getColumnIndex("snoozed") != -1) {
                    builder.append(addBrackets("snoozed"
                            + "|" + alarmCursor.isSnoozed()));
                    if (alarmCursor.isSnoozed()) {
                        if (alarmCursor.getColumnIndex("snooze_time") != -1) {
                            builder.append(addBrackets("snooze_time"
                                    + "|" + DateFormat.format("dd/MM/yy h:mm aa", alarmCursor.getSnoozeTime())));
                        }
                    }
                }
                if (alarmCursor.getColumnIndex("ringtone_title") != -1) {
                    builder.append(addBrackets("ringtone_title"
                            + "|" + alarmCursor.getRingtoneTitle()));
                }
                if (alarmCursor.getColumnIndex("ringtone_uri") != -1) {
                    builder.append(addBrackets("ringtone_uri"
                            + "|" + alarmCursor.getRingtoneUri()));
                }

                // The message and the fields are joined with no separator, so callers end their
                // message with a space.
                Log.d(tag, message + builder.toString());
            } else {
                Log.d(tag, message);
            }
        }
    }

    /**
     * Example: "hour|7" becomes "[hour|7] "; the trailing space separates consecutive fields.
     */
    private static String addBrackets(String string) {
        return "[" + string + "] ";
    }

    public static void d(String tag, String message, Intent intent) {
        if (LOGS) {
            if (intent != null) {
                StringBuilder builder = new StringBuilder();

                // Keeps only the text after the last dot, so
                // "android.intent.action.BOOT_COMPLETED" logs as "[BOOT_COMPLETED] ". With no dot,
                // lastIndexOf gives -1, the +1 makes 0, and the whole action is kept.
                if (intent.getAction() != null) {
                    builder.append(addBrackets(intent.getAction()
                            .substring(intent.getAction().lastIndexOf(".") + 1)));
                }
                if (intent.getData() != null) {
                    builder.append(addBrackets(intent.getDataString()));
                }
                if (intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    for (String key : bundle.keySet()) {
                        Object obj = bundle.get(key);
                        // Each extra is logged as "key: value"; a null value goes through %s and
                        // prints as "null".
                        builder.append(addBrackets(String.format("%s: %s", key, obj != null ? obj.toString() : null)));
                    }
                }

                Log.d(tag, message + builder.toString());
            } else {
                Log.d(tag, message);
            }
        }
    }
}
