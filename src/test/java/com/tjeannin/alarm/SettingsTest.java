/*
 * Opens the preference screen from the main activity's menu and checks how its preferences behave.
 * List summaries track their values, and the volume slider is tied to the alarm stream both ways.
 * The notification switch shows or removes the next-alarm notification, and the voice switch
 * depends on the speech data check activity. openSettings must run before summary() or any lookup,
 * since it is what sets fragment.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and null until then.
     */
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private void openSettings() {
        // The settings screen is reached as a user reaches it, through the menu item, and the
        // started activity is followed rather than launched directly.
        Activity main = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)).get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = Host.followStartedActivity().get();
        assertEquals(PreferencesActivity.class, settings.getClass());
        // The preference fragment sits in the activity's content view, so it is found under
        // android.R.id.content.
        fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null", so an absent summary fails the
        // comparison instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }


    @Test
    public void summariesFollowTheirValues() {
        openSettings();
        // These are the defaults before anything changes; each summary is the text for the stored
        // value.
        assertEquals("Snooze for 10 minutes.", summary("key_snooze_time"));
        assertEquals("The volume rises over 30 seconds", summary("key_auto_increase_volume"));
        assertEquals("Alarms sorted by time", summary("key_sorting"));
        assertEquals("The volume the alarm rises to", summary("key_volume"));
        assertEquals("The alarm stops after 10 minutes", summary("key_auto_silence"));
        assertEquals("Turning the phone face down does nothing", summary("key_return_to_action"));
        assertEquals("A click is enough to snooze or stop", summary("key_long_click_to_action"));

        ((ListPreference) fragment.findPreference("key_snooze_time")).setValue("5");
        ((ListPreference) fragment.findPreference("key_auto_increase_volume")).setValue("0");
        ((ListPreference) fragment.findPreference("key_sorting")).setValue("0");
        ((ListPreference) fragment.findPreference("key_auto_silence")).setValue("0");
        ((ListPreference) fragment.findPreference("key_return_to_action")).setValue("1");
        ((ListPreference) fragment.findPreference("key_long_click_to_action")).setValue("3");
        // Summaries follow setValue at once: snooze "5" reads 5 minutes, auto-increase "0" means
        // full volume at once, and auto-silence "0" means ringing until stopped.
        assertEquals("Snooze for 5 minutes.", summary("key_snooze_time"));
        assertEquals("The alarm rings at full volume at once", summary("key_auto_increase_volume"));
        assertEquals("Alarms sorted by name", summary("key_sorting"));
        // key_volume itself was not changed; its summary switches from "rises to" to "rings at"
        // because auto-increase is now off.
        assertEquals("The volume the alarm rings at", summary("key_volume"));
        assertEquals("The alarm rings until it is stopped", summary("key_auto_silence"));
        assertEquals("Turning the phone face down will snooze", summary("key_return_to_action"));
        assertEquals("A long click is needed to stop and to snooze", summary("key_long_click_to_action"));
        ((ListPreference) fragment.findPreference("key_long_click_to_action")).setValue("2");
        // Value "2" needs a long click for stop only, while "3" needs it for both stop and snooze.
        assertEquals("A long click is needed to stop", summary("key_long_click_to_action"));
    }

    @Test
    public void volumeSliderKeepsInStepWithTheAlarmStream() {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The stream is set to 3 before opening, so the slider's starting value can be checked
        // against it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        openSettings();
        SeekBarPreference volume = fragment.findPreference("key_volume");
        // The slider's range is the stream's maximum, so one slider step is one stream step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume.getMax());
        assertEquals(3, volume.getValue());

        // The user moves the slider one step.
        SeekBar seekBar = (SeekBar) Host.views(fragment.getListView(), v -> v instanceof SeekBar).get(0);
        // A DPAD_RIGHT key press moves the seek bar by one step, as a drag would, and the change
        // must reach the stream at once: 3 becomes 4.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The volume keys change the stream, and Android tells the system settings' observers.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // The change notification on the volume_alarm settings uri is sent by hand; after
        // settling, the slider must read the new value 1.
        Host.app().getContentResolver().notifyChange(Settings.System.getUriFor("volume_alarm"), null);
        Host.settle();
        assertEquals(1, volume.getValue());
    }

    @Test
    public void notificationSwitchShowsOrRemovesTheNotificationAtOnce() {
        // One repeating alarm gives the next-alarm notification, id 0, something to show.
        Host.addAlarm("Soon", 7, 0, "1111111");
        NotificationManager notifications = Host.notifications();
        openSettings();
        SwitchPreferenceCompat notification = fragment.findPreference("key_notification");

        // The switch starts on, so the first click turns it off and removes notification 0, and
        // the second click brings the notification back.
        notification.performClick();
        Host.settle();
        assertNull(shadowOf(notifications).getNotification(0));
        notification.performClick();
        Host.settle();
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void voiceSwitchStartsTheSpeechDataCheckOrUnchecksItself() {
        openSettings();
        SwitchPreferenceCompat voice = fragment.findPreference("key_voice");
        // The first click checks the switch and starts the speech data check; the second click
        // unchecks it again.
        voice.performClick();
        assertTrue(voice.isChecked());
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
                shadowOf(Host.app()).getNextStartedActivity().getAction());
        voice.performClick();

        // checkActivities(true) makes the shadow app fail to start any activity that nothing
        // handles, so the data check cannot start: the switch stays off and a toast says the
        // feature is unsupported.
        shadowOf(Host.app()).checkActivities(true);
        voice.performClick();
        assertFalse(voice.isChecked());
        assertEquals("This feature is not supported on your device", ShadowToast.getTextOfLatestToast());
    }
}
