/*
 * Drives the alarm's ringing path end to end under Robolectric. Each test stores an alarm through
 * the content resolver and fires its scheduled alarm-manager entry through Host. It then checks
 * the ring screen, the shadow media player, the vibrator, the notifications and the schedule left
 * behind. setUp registers a create listener so every media player the app builds lands in players,
 * and player() reads the newest one, so sound checks only make sense after a ring has created a
 * player. Preferences are committed before the ring that reads them, and main-looper time is
 * advanced by hand to reach volume ramping, auto-silence and wake-lock timeouts.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tjeannin.alarm.activities.RedirectActivity;
import com.tjeannin.alarm.activities.SensorRingActivity;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.services.RingService;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

    /**
     * The tone every test alarm uses unless it names another; setUp gives it a 60-second media
     * entry so the shadow player can prepare and play it.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    /**
     * Filled by the create listener in setUp; JUnit builds a new test instance for each test, so
     * the list starts empty every time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Records each player's shadow in creation order, which player() depends on to find the
        // latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Without a media info entry a shadow player cannot play a source; MediaInfo(60000, 0)
        // gives a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), TONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Writes one default shared preference; any value that is not a Boolean must be a String,
     * otherwise the cast throws ClassCastException.
     */
    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the value is in place before the next ring or click
        // reads it.
        editor.commit();
    }

    /**
     * Adds an alarm at 6:30 with the given days string, then sets its drop-after-ring flag and its
     * ringtone in a second update, and returns the alarm's uri.
     */
    private static Uri alarm(String name, String days, boolean dropAfterRing, Uri ringtone) {
        Uri uri = Host.addAlarm(name, 6, 30, days);
        Host.app().getContentResolver().update(uri, new AlarmContentValuesBuilder()
                .setDroppedAfterRing(dropAfterRing).setRingtoneUri(ringtone.toString()).build(), "", null);
        return uri;
    }

    /** The alarm manager fires the alarm: the ring screen comes up. */
    private static Activity ring(Uri uri, String action) throws Exception {
        // Fires the first scheduled entry for this alarm and action, then follows the activity it
        // started; get(0) fails if nothing is scheduled, and the assert fails if the started
        // screen is not SensorRingActivity.
        Host.fire(Host.alarmsFor(uri, action).get(0));
        Activity activity = Host.followStartedActivity().get();
        assertEquals(SensorRingActivity.class, activity.getClass());
        return activity;
    }

    private ShadowMediaPlayer player() {
        // get(size - 1) throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    private static Vibrator vibrator() {
        return (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void ringingShowsPlaysRampsVibratesAndSilencesItself() throws Exception {
        // "1111111" enables every day, so this alarm repeats daily.
        Uri uri = alarm("Wake up", "1111111", false, TONE);
        Activity activity = ring(uri, AlarmRulesTest.RING);

        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.ring_name)).getText().toString());
        assertEquals("6:30 am", ((TextView) activity.findViewById(R.id.ring_time)).getText().toString());
        assertEquals(TONE, player().getSourceUri());
        assertTrue(player().isReallyPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // The left volume starts under 0.1 because the volume ramps up instead of starting at
        // full.
        assertTrue(player().getLeftVolume() < 0.1f);

        // The default 30 seconds of rising volume, then the default 10 minutes to auto-silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 31 seconds is one second past the 30-second ramp, so the volume must by now be close to
        // full.
        assertTrue(player().getLeftVolume() > 0.95f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Host.settle();
        // Once auto-silence has run, the ring service is gone from Host.running and the player is
        // stopped.
        assertFalse(Host.running.containsKey(RingService.class));
        assertFalse(player().isReallyPlaying());
        // Auto-silencing leaves a notification with id 2, titled with the alarm's name.
        Notification silenced = shadowOf(Host.notifications()).getNotification(2);
        assertEquals("Wake up", silenced.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRingThatOutlastsItsWakeLockLeavesTheNextRingOne() throws Exception {
        // Raises auto-silence above its default so the ring is still going at eleven minutes and
        // the stop click is what ends it.
        setting("key_auto_silence", "30");
        Activity activity = ring(alarm("Long", "1111111", false, TONE), AlarmRulesTest.RING);
        // The wake lock times out after ten minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        activity.findViewById(R.id.ring_stop).performClick();
        Host.settle();

        // The next alarm's broadcast takes a CPU wake lock of its own.
        Host.fire(Host.alarmsFor(alarm("Next", "1111111", false, TONE), AlarmRulesTest.RING).get(0));
        // The latest wake lock is the next alarm's, tagged "AlarmWakeLock"; it must be held, so
        // stopping the earlier ring after its own lock timed out has not released this one.
        PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("AlarmWakeLock", shadowOf(cpuLock).getTag());
        assertTrue(cpuLock.isHeld());
    }

    @Test
    public void aFailingRingtoneFallsBackAndSilentPlaysNothing() throws Exception {
        // The fallback ringtone needs a media entry too, or the shadow player could not play it
        // either.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = ring(alarm("Broken", "1111111", false, Uri.parse("content://media/none/1")), AlarmRulesTest.RING);
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, player().getSourceUri());
        assertTrue(player().isReallyPlaying());
        activity.findViewById(R.id.ring_stop).performClick();
        Host.settle();

        // With vibration off and the silent ringtone, the service still runs but neither plays
        // sound nor vibrates.
        setting("key_vibrate", false);
        ring(alarm("Quiet", "1111111", false, RingService.SILENT_RINGTONE_URI), AlarmRulesTest.RING);
        assertTrue(Host.running.containsKey(RingService.class));
        assertFalse(player().isReallyPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void snoozeSchedulesNotifiesSpeaksAndEndsTheRinging() throws Exception {
        // With voice on, snoozing creates a TextToSpeech instance, which is checked at the end.
        setting("key_voice", true);
        Uri uri = alarm("Nap", "1111111", false, TONE);
        Activity activity = ring(uri, AlarmRulesTest.RING);

        // before and the time after the click bound the expected snooze time: with the default
        // 10-minute snooze it must lie between before + 600000 ms and now + 600000 ms.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.ring_snooze).performClick();
        Host.settle();

        assertTrue(AlarmListTest.alarm(uri).isSnoozed());
        long snoozeAt = Host.alarmsFor(uri, AlarmRulesTest.SNOOZE).get(0).triggerAtTime;
        assertTrue(snoozeAt >= before + 10 * 60000L && snoozeAt <= System.currentTimeMillis() + 10 * 60000L);
        // The snooze notification's id is 3 plus the alarm's id;
        // snoozeNotificationCancelsAndTheSnoozeRingsAgain relies on the same id.
        assertNotNull(shadowOf(Host.notifications()).getNotification(3 + AlarmHelpers.getId(uri)));
        assertTrue(activity.isFinishing());
        assertFalse(Host.running.containsKey(RingService.class));
        assertFalse(player().isReallyPlaying());

        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit(SUCCESS) is called by hand on the shadow engine so that the snooze announcement
        // gets spoken.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text doubles as the failure message, so a mismatch shows what was actually
        // said.
        assertTrue(shadowOf(speech).getLastSpokenText(), shadowOf(speech).getLastSpokenText().startsWith("Next alarm in 10 minutes"));
    }

    @Test
    public void stopDeletesDisablesOrReschedulesByTheKindOfAlarm() throws Exception {
        // "0000000" enables no day, which makes these one-shot alarms; only the first is dropped
        // after ringing.
        Uri dropped = alarm("Dropped", "0000000", true, TONE);
        Uri kept = alarm("Kept", "0000000", false, TONE);
        Uri daily = alarm("Daily", "1111111", false, TONE);

        // Each alarm rings and is stopped in turn, and the ring service must be gone after each
        // stop before the next ring starts.
        for (Uri uri : new Uri[]{dropped, kept, daily}) {
            ring(uri, AlarmRulesTest.RING).findViewById(R.id.ring_stop).performClick();
            Host.settle();
            assertFalse(Host.running.containsKey(RingService.class));
        }

        // The dropped alarm is deleted; the kept one-shot is switched off with no ring entry left;
        // the daily one stays on and is scheduled for the next 6:30.
        assertEquals(0, AlarmListTest.alarm(dropped).getCount());
        assertFalse(AlarmListTest.alarm(kept).isActive());
        assertEquals(0, Host.alarmsFor(kept, AlarmRulesTest.RING).size());
        assertTrue(AlarmListTest.alarm(daily).isActive());
        // The next 6:30 is today's if it is still ahead, else tomorrow's; at 07:00, for example,
        // it is 6:30 the next day.
        DateTime next = AlarmHelpers.withHourAndMinute(new DateTime(), 6, 30);
        if (next.isBeforeNow()) {
            next = next.plusDays(1);
        }
        assertEquals(next.getMillis(), Host.alarmsFor(daily, AlarmRulesTest.RING).get(0).triggerAtTime);
    }

    @Test
    public void longClickSettingsDecideWhichButtonsNeedALongClick() throws Exception {
        // Setting value, then whether Snooze and Stop need a long click.
        boolean[][] needsLongClick = {{false, false}, {true, false}, {false, true}, {true, true}};
        // Each setting value from 0 to 3 is tried on both buttons, each time on a fresh alarm and
        // a fresh ring.
        for (int value = 0; value < 4; value++) {
            setting("key_long_click_to_action", String.valueOf(value));
            int button = 0;
            for (int id : new int[]{R.id.ring_snooze, R.id.ring_stop}) {
                Uri uri = alarm("Click", "1111111", false, TONE);
                Activity activity = ring(uri, AlarmRulesTest.RING);
                activity.findViewById(id).performClick();
                // A plain click finishes the screen only when that button needs no long click;
                // with value 2 (row {false, true}), Snooze finishes on a click and Stop does not.
                assertEquals("value " + value, !needsLongClick[value][button], activity.isFinishing());
                // A long click acts in every case, so the screen is finishing either way before
                // the next ring.
                activity.findViewById(id).performLongClick();
                assertTrue(activity.isFinishing());
                Host.settle();
                // button indexes the needsLongClick row: 0 for Snooze and 1 for Stop.
                button++;
            }
        }
    }

    @Test
    public void turningThePhoneFaceDownActsAsTheFlipSettingSays() throws Exception {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow sensor manager so the ring screen has a sensor
        // to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // Value "1" makes a flip snooze, which matches the summary SettingsTest checks for that
        // value.
        setting("key_return_to_action", "1");
        Uri snoozed = alarm("Flip", "1111111", false, TONE);
        Activity activity = ring(snoozed, AlarmRulesTest.RING);
        // A z reading of -9.8 is face down and +9.8 face up; a face-down reading on its own does
        // nothing, since the screen is not finishing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        assertFalse(activity.isFinishing());
        // Face up followed by face down counts as a flip, so the alarm ends up snoozed.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        Host.settle();
        assertTrue(AlarmListTest.alarm(snoozed).isSnoozed());

        // Value "2" makes the flip stop the ring, and on a one-shot alarm that leaves it neither
        // active nor snoozed.
        setting("key_return_to_action", "2");
        Uri stopped = alarm("Flop", "0000000", false, TONE);
        ring(stopped, AlarmRulesTest.RING);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        Host.settle();
        assertFalse(AlarmListTest.alarm(stopped).isActive());
        assertFalse(AlarmListTest.alarm(stopped).isSnoozed());
    }

    @Test
    public void launcherWhileRingingBringsTheScreenBackWithoutRestartingTheSound() throws Exception {
        ring(alarm("Loud", "1111111", false, TONE), AlarmRulesTest.RING);
        ShadowMediaPlayer playing = player();

        // Opening the app from the launcher while ringing redirects to the ring screen with
        // ACTION_NEUTRAL instead of showing the list.
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SensorRingActivity.ACTION_NEUTRAL, next.getAction());
        Host.launch(SensorRingActivity.class, next);
        // The same player object, still playing, with no service started, shows the sound was
        // neither recreated nor restarted.
        assertEquals(playing, player());
        assertTrue(playing.isReallyPlaying());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void snoozeNotificationCancelsAndTheSnoozeRingsAgain() throws Exception {
        // Two snoozed alarms let one snooze be cancelled from its notification action and the
        // other from the tap dialog.
        Uri first = alarm("First", "1111111", false, TONE);
        Uri second = alarm("Second", "1111111", false, TONE);
        for (Uri uri : new Uri[]{first, second}) {
            ring(uri, AlarmRulesTest.RING).findViewById(R.id.ring_snooze).performClick();
            Host.settle();
        }

        // The notification's cancel action.
        shadowOf(Host.notifications()).getNotification(3 + AlarmHelpers.getId(first)).actions[0].actionIntent.send();
        Host.settle();
        assertFalse(AlarmListTest.alarm(first).isSnoozed());
        assertEquals(0, Host.alarmsFor(first, AlarmRulesTest.SNOOZE).size());
        // Cancelling clears the snooze flag, the SNOOZE entry and the notification.
        assertNull(shadowOf(Host.notifications()).getNotification(3 + AlarmHelpers.getId(first)));

        // The snooze fires: it rings again and is no longer snoozed.
        Activity activity = ring(second, AlarmRulesTest.SNOOZE);
        AlarmCursor alarm = AlarmListTest.alarm(second);
        assertFalse(alarm.isSnoozed());
        assertTrue(player().isReallyPlaying());
        // Snoozing the second alarm again posts a fresh notification for the tap path below.
        activity.findViewById(R.id.ring_snooze).performClick();
        Host.settle();

        // The notification's tap asks, and yes cancels the snooze.
        shadowOf(Host.notifications()).getNotification(3 + AlarmHelpers.getId(second)).contentIntent.send();
        // The tap opens an activity showing an AlertDialog; its positive button cancels the snooze
        // and finishes the activity.
        Activity ask = Host.followStartedActivity().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(ask.isFinishing());
        assertFalse(AlarmListTest.alarm(second).isSnoozed());
        assertEquals(0, Host.alarmsFor(second, AlarmRulesTest.SNOOZE).size());
    }

    @Test
    public void ringServiceFeaturesCarryOverToLaterStarts() {
        Uri uri = alarm("Carried", "1111111", false, TONE);
        Context context = Host.app();
        // A ringtone preview: no vibration, though the setting allows it.
        context.startService(new Intent(context, RingService.class).setData(TONE)
                .putExtra(RingService.EXTRA_CAN_VIBRATE, false)
                .putExtra(RingService.EXTRA_CAN_AUTO_INCREASE_VOLUME, false));
        // The preview start turned vibration off with EXTRA_CAN_VIBRATE, so the vibrator must stay
        // still even though the setting allows it.
        Host.settle();
        assertFalse(shadowOf(vibrator()).isVibrating());

        // The second start adds an alarm uri and a foreground notification, and the third passes
        // only the tone, so whatever still holds afterwards was carried over from earlier starts.
        context.startService(new Intent(context, RingService.class).setData(TONE)
                .putExtra(RingService.EXTRA_ALARM_URI, uri.toString())
                .putExtra(RingService.EXTRA_FOREGROUND_NOTIFICATION, true));
        context.startService(new Intent(context, RingService.class).setData(TONE));
        Host.settle();
        // The foreground notification must use a channel the notification manager actually has.
        Notification foreground = shadowOf(Host.running.get(RingService.class).get()).getLastForegroundNotification();
        assertNotNull(Host.notifications().getNotificationChannel(foreground.getChannelId()));

        // After the default ten-minute auto-silence, notification 2 carries the name of the alarm
        // from the second start, though the third start named no alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Host.settle();
        assertEquals("Carried", shadowOf(Host.notifications()).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }
}
