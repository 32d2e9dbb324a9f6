/*
 * Checks the app's scheduling rules and the text helpers. Each test adds alarms through Host and
 * then changes them through the managed URI or calls the helpers directly. The results are read
 * back from the shadowed alarm manager, the notification manager and the toast list.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /**
     * These are the actions of the ring and snooze broadcasts that Host.alarmsFor matches against
     * scheduled alarms; PickersTest reuses RING.
     */
    static final String RING = "com.tjeannin.alarm.activities.RingActivity.ACTION_RING";
    static final String SNOOZE = "com.tjeannin.alarm.activities.RingActivity.ACTION_SNOOZE";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Updates through the managed form of the alarm's URI with an empty selection, then settles so
     * the scheduling work the update starts has run before the caller checks the alarm manager.
     */
    private static void managedUpdate(Uri uri, ContentValues values) {
        Host.app().getContentResolver().update(AlarmHelpers.getManagedUri(uri), values, "", null);
        Host.settle();
    }

    /**
     * Counts every toast shown since the test began; callers compare against a count taken
     * earlier, because adding an alarm may already have shown toasts.
     */
    private static int toasts() {
        return shadowOf(Host.app()).getShownToasts().size();
    }

    @Test
    public void managedUpdatesScheduleByTheColumnsTheyTouch() {
        Uri uri = Host.addAlarm("Rules", 6, 0, "1111111");
        NotificationManager notifications = Host.notifications();
        // The snooze notification's id is the alarm's id plus 3, so for alarm id 1 the test looks
        // for notification 4.
        int snoozeNotificationId = 3 + AlarmHelpers.getId(uri);

        // Clearing the active flag removes the ring alarm.
        managedUpdate(uri, new AlarmContentValuesBuilder().setActive(false).build());
        assertEquals(0, Host.alarmsFor(uri, RING).size());

        // Taken before the update so the snooze time can be bounded on both sides: it must fall
        // ten minutes (600000 ms) after some instant between this reading and the one after the
        // update.
        long before = System.currentTimeMillis();
        managedUpdate(uri, new AlarmContentValuesBuilder().setSnoozed(true).build());
        long snoozeAt = Host.alarmsFor(uri, SNOOZE).get(0).triggerAtTime;
        assertTrue(snoozeAt >= before + 10 * 60000L && snoozeAt <= System.currentTimeMillis() + 10 * 60000L);
        assertNotNull(shadowOf(notifications).getNotification(snoozeNotificationId));

        // Clearing snoozed cancels both the snooze alarm and its notification.
        managedUpdate(uri, new AlarmContentValuesBuilder().setSnoozed(false).build());
        assertEquals(0, Host.alarmsFor(uri, SNOOZE).size());
        assertNull(shadowOf(notifications).getNotification(snoozeNotificationId));

        // One time or state column: rescheduled with the "alarm set" toast.
        int shown = toasts();
        managedUpdate(uri, new AlarmContentValuesBuilder().setActive(true).build());
        assertEquals(1, Host.alarmsFor(uri, RING).size());
        assertEquals(shown + 1, toasts());

        // Several columns: rescheduled at the new time, without a toast.
        managedUpdate(uri, new AlarmContentValuesBuilder().setHour(23).setMinute(59).build());
        // 23:59 is minute 23 × 60 + 59 = 1439 of the day, read from the ring alarm's trigger time
        // in the default zone.
        assertEquals(new DateTime(Host.alarmsFor(uri, RING).get(0).triggerAtTime).getMinuteOfDay(), 23 * 60 + 59);
        assertEquals(shown + 1, toasts());
    }

    @Test
    public void remainingTimeNamesTheNonZeroParts() {
        Context context = Host.app();
        // Thirty seconds of slack keeps each target inside its whole minute even after the
        // milliseconds spent before each call; the bare margin alone reads as less than a minute.
        long now = System.currentTimeMillis() + 30000;
        assertEquals("1 day, 1 hour and 1 minute from now.", StringHelpers.getRemainingTime(context,
                now + DateTimeConstants.MILLIS_PER_DAY + DateTimeConstants.MILLIS_PER_HOUR + DateTimeConstants.MILLIS_PER_MINUTE));
        assertEquals("2 hours from now.", StringHelpers.getRemainingTime(context, now + 2 * DateTimeConstants.MILLIS_PER_HOUR));
        // Zero parts are left out: three days and five minutes names no hours.
        assertEquals("3 days and 5 minutes from now.", StringHelpers.getRemainingTime(context,
                now + 3L * DateTimeConstants.MILLIS_PER_DAY + 5 * DateTimeConstants.MILLIS_PER_MINUTE));
        assertEquals("less than a minute from now.", StringHelpers.getRemainingTime(context, now));
    }

    /**
     * Builds the day set from seven 0/1 characters, character i going to CALENDAR_WEEK_DAYS[i];
     * the expectations below show index 0 as Monday and 6 as Sunday, so 1010001 reads as Mon Wed
     * Sun.
     */
    private static SparseBooleanArray days(String pattern) {
        SparseBooleanArray days = new SparseBooleanArray();
        for (int i = 0; i < 7; i++) {
            days.put(AlarmHelpers.CALENDAR_WEEK_DAYS[i], pattern.charAt(i) == '1');
        }
        return days;
    }

    @Test
    public void repeatedDaysNameCommonSetsOrListTheDays() {
        Context context = Host.app();
        assertEquals("Every day", StringHelpers.getRepeatedDays(context, days("1111111")));
        assertEquals("Weekend", StringHelpers.getRepeatedDays(context, days("0000011")));
        assertEquals("Weekdays", StringHelpers.getRepeatedDays(context, days("1111100")));
        // A set with no common name lists short day names, each followed by a space, the last one
        // included.
        assertEquals("Mon Wed Sun ", StringHelpers.getRepeatedDays(context, days("1010001")));
    }

    @Test
    public void timeInADaylightSavingGapMovesToTheTransition() {
        // The default zone is swapped for one with a spring-forward gap and restored in finally,
        // so later tests keep their own zone.
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Paris"));
        try {
            DateTime gapDay = new DateTime(2026, 3, 29, 12, 0);
            // On the chosen day the clocks jump from 2:00 to 3:00, so 2:30 does not exist and the
            // result moves to 3:00, while 1:30 is kept as asked.
            assertEquals(new DateTime(2026, 3, 29, 3, 0), AlarmHelpers.withHourAndMinute(gapDay, 2, 30));
            assertEquals(new DateTime(2026, 3, 29, 1, 30), AlarmHelpers.withHourAndMinute(gapDay, 1, 30));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }
}
