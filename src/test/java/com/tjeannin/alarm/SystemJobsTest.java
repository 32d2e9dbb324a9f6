/*
 * Checks how the app reacts to outside intents and system broadcasts. It covers the set-alarm
 * intent from other apps, the next-alarm notification and the ALARM_CHANGED broadcast, and the
 * repair of schedules after boot, clock and time-zone changes. It also covers how
 * AlarmManagerFacade computes ring times. Tests create alarms with Host.addAlarm, alter rows with
 * plainUpdate or the facade directly, then send a broadcast and check what it restores. Expected
 * times come from nextAt, so they hold whatever the hour the tests run at.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.SetAlarmActivity;
import com.tjeannin.alarm.facades.AlarmManagerFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Returns hour:minute on the given day if that is still ahead of now, else a day later; from
     * today at 14:00, 6:45 gives tomorrow at 6:45. The check is against the current time, not
     * against from.
     */
    private static DateTime nextAt(DateTime from, int hour, int minute) {
        DateTime next = AlarmHelpers.withHourAndMinute(from, hour, minute);
        return next.isBeforeNow() ? next.plusDays(1) : next;
    }

    /**
     * Builds an ACTION_SET_ALARM intent named "Run" for 6:00, or for 6:45 when withMinutes is set;
     * skipUi fills EXTRA_SKIP_UI.
     */
    private static Intent setAlarm(boolean withMinutes, boolean skipUi) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Run").putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);
        return withMinutes ? intent.putExtra(AlarmClock.EXTRA_MINUTES, 45) : intent;
    }

    @Test
    public void setAlarmFromAnotherAppAddsAOneShotAlarm() {
        // Without EXTRA_MINUTES no alarm is stored.
        Host.launch(SetAlarmActivity.class, setAlarm(false, false));
        assertEquals(0, count());

        // With minutes and the UI allowed, the alarm is stored as id 1 and the main activity is
        // started.
        Host.launch(SetAlarmActivity.class, setAlarm(true, false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        AlarmCursor alarm = AlarmListTest.alarm(AlarmHelpers.getUri(1));
        assertEquals("Run", alarm.getName());
        assertTrue(alarm.isActive());
        // "0000000" enables no weekday, so the alarm rings once, at the next 6:45.
        assertEquals("0000000", AlarmListTest.days(alarm));
        assertEquals(nextAt(new DateTime(), 6, 45).getMillis(),
                Host.alarmsFor(alarm.getUri(), AlarmRulesTest.RING).get(0).triggerAtTime);

        // With EXTRA_SKIP_UI a second alarm is stored but no activity is started.
        Host.launch(SetAlarmActivity.class, setAlarm(true, true));
        assertEquals(2, count());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    private static int count() {
        // Counts the rows a query on the alarms content uri returns.
        return Host.app().getContentResolver().query(AlarmContract.CONTENT_URI, null, "", null, "").getCount();
    }

    private static Notification nextAlarmNotification() {
        // The next-alarm notification uses id 0.
        return shadowOf(Host.notifications()).getNotification(0);
    }

    /**
     * Returns the alarmSet extra of the latest ALARM_CHANGED broadcast, or null when no such
     * broadcast was sent.
     */
    private static Boolean lastAlarmIcon() {
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        Intent last = null;
        // last is overwritten on every match, so the final ALARM_CHANGED broadcast wins.
        for (Intent intent : broadcasts) {
            if ("android.intent.action.ALARM_CHANGED".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last == null ? null : last.getBooleanExtra("alarmSet", false);
    }

    @Test
    public void nextAlarmNotificationFollowsTheEarliestActiveAlarm() throws Exception {
        DateTime now = new DateTime();
        // Both alarms sit at minute 0, two and three hours ahead, so "Sooner" is the earliest at
        // any hour; hours past midnight wrap, but every day is enabled.
        Uri later = Host.addAlarm("Later", now.plusHours(3).getHourOfDay(), 0, "1111111");
        Uri sooner = Host.addAlarm("Sooner", now.plusHours(2).getHourOfDay(), 0, "1111111");

        String text = nextAlarmNotification().extras.getString(Notification.EXTRA_TEXT);
        // The text is the alarm's name, then ", on ", then the day it rings.
        assertTrue(text, text.startsWith("Sooner, on "));
        assertTrue(text, text.contains(now.plusHours(2).dayOfWeek().getAsText()));
        // The system's formatted next-alarm string is filled in, and the latest ALARM_CHANGED
        // broadcast says an alarm is set.
        assertFalse(Settings.System.getString(Host.app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED).isEmpty());
        assertTrue(lastAlarmIcon());

        // Its "turn off" action switches that alarm off; the other one is named next.
        nextAlarmNotification().actions[0].actionIntent.send();
        Host.settle();
        assertFalse(AlarmListTest.alarm(sooner).isActive());
        assertTrue(nextAlarmNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Later"));

        // With key_notification off, adding an alarm posts no notification; the setting is
        // switched back on so the last part can check removal.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("key_notification", false).commit();
        Host.addAlarm("Any", 5, 0, "1111111");
        assertNull(nextAlarmNotification());
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("key_notification", true).commit();

        // Switching every alarm off through the managed uri leaves no notification, an empty
        // next-alarm string, a broadcast saying no alarm is set, and no ring entry for "Later".
        Host.app().getContentResolver().update(AlarmHelpers.getManagedUri(AlarmContract.CONTENT_URI),
                new AlarmContentValuesBuilder().setActive(false).build(), "", null);
        Host.settle();
        assertNull(nextAlarmNotification());
        assertEquals("", Settings.System.getString(Host.app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
        assertFalse(lastAlarmIcon());
        assertEquals(0, Host.alarmsFor(later, AlarmRulesTest.RING).size());
    }

    /**
     * Changes one row through the content resolver with the given values.
     */
    private static void plainUpdate(Uri uri, ContentValues values) {
        Host.app().getContentResolver().update(uri, values, "", null);
    }

    /**
     * Sends the broadcast, then calls Host.settle() before the asserts read the result.
     */
    private static void broadcast(String action) {
        Host.app().sendBroadcast(new Intent(action));
        Host.settle();
    }

    @Test
    public void bootAndTimeChangesRepairSchedulesAndSnoozes() {
        AlarmManagerFacade facade = new AlarmManagerFacade(Host.app());
        // Times relative to now, so that "Lost" is the earliest at any hour.
        DateTime lostTime = new DateTime().plusHours(1);
        // The four alarms ring an hour apart on every day; starting at 22:10, for example, they
        // ring at 23:10, 0:10, 1:10 and 2:10.
        Uri lost = Host.addAlarm("Lost", lostTime.getHourOfDay(), lostTime.getMinuteOfHour(), "1111111");
        Uri stale = Host.addAlarm("Stale", lostTime.plusHours(1).getHourOfDay(), lostTime.getMinuteOfHour(), "1111111");
        Uri snoozeLost = Host.addAlarm("Snooze lost", lostTime.plusHours(2).getHourOfDay(), lostTime.getMinuteOfHour(), "1111111");
        Uri strayed = Host.addAlarm("Strayed", lostTime.plusHours(3).getHourOfDay(), lostTime.getMinuteOfHour(), "1111111");

        // What a reboot or a clock change leaves behind.
        facade.unSchedule(lost);
        plainUpdate(stale, new AlarmContentValuesBuilder().setActive(false).build());
        plainUpdate(snoozeLost, new AlarmContentValuesBuilder().setSnoozed(true).build());
        facade.snooze(strayed);
        NotificationManager manager = Host.notifications();
        manager.cancelAll();

        // After boot: notification 1 is on an existing channel, lost is scheduled again, stale has
        // no ring entry, snoozeLost has a future snooze entry, strayed's snooze entry is gone, and
        // Lost is named next.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The repair ran in the foreground, on a channel that exists.
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getNotification(1).getChannelId()));
        assertEquals(1, Host.alarmsFor(lost, AlarmRulesTest.RING).size());
        assertEquals(0, Host.alarmsFor(stale, AlarmRulesTest.RING).size());
        assertEquals(1, Host.alarmsFor(snoozeLost, AlarmRulesTest.SNOOZE).size());
        assertTrue(AlarmListTest.alarm(snoozeLost).getSnoozeTime() > System.currentTimeMillis());
        assertEquals(0, Host.alarmsFor(strayed, AlarmRulesTest.SNOOZE).size());
        assertTrue(nextAlarmNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Lost"));

        // A ring or snooze time left in the past is moved on.
        plainUpdate(lost, new AlarmContentValuesBuilder().setRingTime(1000).build());
        plainUpdate(snoozeLost, new AlarmContentValuesBuilder().setSnoozeTime(1000).build());
        facade.unSchedule(strayed);
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertEquals(nextAt(new DateTime(), lostTime.getHourOfDay(), lostTime.getMinuteOfHour()).getMillis(),
                AlarmListTest.alarm(lost).getRingTime());
        assertTrue(AlarmListTest.alarm(snoozeLost).getSnoozeTime() > System.currentTimeMillis());

        // With both lost and strayed unscheduled, the time-zone broadcast must give each exactly
        // one ring entry again.
        facade.unSchedule(lost);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(1, Host.alarmsFor(lost, AlarmRulesTest.RING).size());
        assertEquals(1, Host.alarmsFor(strayed, AlarmRulesTest.RING).size());
    }

    @Test
    public void schedulesRollPastDatesForwardAndFindTheNextEnabledDay() {
        AlarmManagerFacade facade = new AlarmManagerFacade(Host.app());
        // The facade is called directly with the uri for id 42; the test checks the values it
        // returns and the entry it schedules.
        Uri uri = AlarmHelpers.getUri(42);
        DateTime now = new DateTime();

        // A one-shot date three days in the past rolls forward to the next 6:00, and both ring
        // time and ring date are rewritten to it.
        ContentValues once = facade.scheduleJustOnce(uri, 6, 0, now.minusDays(3).getMillis());
        long next = nextAt(now, 6, 0).getMillis();
        assertEquals(Long.valueOf(next), once.getAsLong(AlarmContract.COLUMN_RING_TIME));
        assertEquals(Long.valueOf(next), once.getAsLong(AlarmContract.COLUMN_RING_DATE));

        // A date four days ahead keeps its day: the ring time is 6:00 on that day, and no ring
        // date is returned.
        long future = now.plusDays(4).getMillis();
        once = facade.scheduleJustOnce(uri, 6, 0, future);
        assertEquals(Long.valueOf(AlarmHelpers.withHourAndMinute(new DateTime(future), 6, 0).getMillis()),
                once.getAsLong(AlarmContract.COLUMN_RING_TIME));
        assertFalse(once.containsKey(AlarmContract.COLUMN_RING_DATE));

        // Only the day after tomorrow is enabled, and today only when its time is still ahead.
        DateTime target = now.plusDays(2);
        // The days string index is the Joda day of week minus one, with Monday first; if the
        // target is a Wednesday (3), index 2 becomes '1'.
        StringBuilder days = new StringBuilder("0000000");
        days.setCharAt(target.getDayOfWeek() - 1, '1');
        // With only that day enabled, the next ring is 6:00 on the target day, and the alarm
        // manager entry is scheduled for the same time.
        ContentValues repeating = facade.scheduleRepeating(uri, 6, 0, days.toString());
        assertEquals(Long.valueOf(AlarmHelpers.withHourAndMinute(target, 6, 0).getMillis()),
                repeating.getAsLong(AlarmContract.COLUMN_RING_TIME));
        assertEquals(AlarmHelpers.withHourAndMinute(target, 6, 0).getMillis(),
                Host.alarmsFor(uri, AlarmRulesTest.RING).get(0).triggerAtTime);
    }
}
