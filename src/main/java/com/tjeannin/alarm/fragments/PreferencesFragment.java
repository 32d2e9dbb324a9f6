/*
 * Runs the settings screen built from the preferences XML. Summaries are rebuilt on start and
 * after every shared preference change. The volume slider is linked both ways with the system
 * alarm stream: moving it sets the stream volume, and a content observer on system settings copies
 * the current stream volume back into the slider. The voice switch launches a text-to-speech data
 * check, and the notification switch is forwarded to NotificationManagerFacade. The preference
 * listener and the observer are registered in onCreatePreferencesFix and removed in onDestroy.
 */
package com.tjeannin.alarm.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import android.widget.Toast;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.NotificationManagerFacade;

import java.util.Locale;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public final static String TAG = "PreferencesFragment";
    /**
     * This request code is matched in onActivityResult to recognise the speech data check.
     */
    private final static int TTS_DATA_CHECK_CODE = 0;
    private NotificationManagerFacade notificationManagerFacade;
    private SettingsContentObserver settingsContentObserver;
    private SeekBarPreference volumePreference;
    private AudioManager audioManager;

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // It is unregistered in onDestroy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            notificationManagerFacade = new NotificationManagerFacade(activity);

            final ContentResolver contentResolver = activity.getContentResolver();
            if (contentResolver != null) {
                settingsContentObserver = new SettingsContentObserver();
                // With descendants included, any change under the system settings URI triggers
                // onChange, which rereads the alarm stream volume.
                contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
            }

            volumePreference = (SeekBarPreference) findPreference(getString(R.string.key_volume));
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The slider ranges from 0 to the stream maximum and starts at the current volume,
                // for example max 7 and value 5.
                volumePreference.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
                volumePreference.setValue(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                volumePreference.setOnPreferenceChangeListener(this);
            } else {
                // Without an audio service the slider is hidden and gets no change listener.
                volumePreference.setVisible(false);
            }
        }

        // The voice switch uses a click listener, so it acts after the toggle and reads isChecked.
        // The notification switch uses a change listener that receives the new value.
        findPreference(getString(R.string.key_voice)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_notification)).setOnPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSummaries();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals(getString(R.string.key_voice))) {

            SwitchPreferenceCompat vocalTimeCheckBox = (SwitchPreferenceCompat) preference;

            // The check runs only when the switch is turned on. For the voice key the method
            // returns true either way.
            if (vocalTimeCheckBox.isChecked()) {

                // Using a checkbox as an action to trigger a voice check
                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

                // Starting the check throws, for example, when no activity handles the action. Any
                // exception is caught here.
                try {
                    // Check if there is a data to synthesize a time
                    startActivityForResult(checkTTSIntent, TTS_DATA_CHECK_CODE);
                } catch (Exception e) {
                    // The check could not be started, so uncheck the box.
                    vocalTimeCheckBox.setChecked(false);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.feature_no_supported,
                                Toast.LENGTH_SHORT).show();
                    }

                    if (LogFacade.LOGS) {
                        e.printStackTrace();
                    }
                }

            }

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without speech data the switch goes off, and the engine is asked to install the data.
        if (requestCode == TTS_DATA_CHECK_CODE && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            ((SwitchPreferenceCompat) findPreference(getString(R.string.key_voice))).setChecked(false);
            startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.getKey().equals(getString(R.string.key_notification))) {
            // The new value is the switch's new state. Returning true lets the preference store
            // it.
            boolean showNotification = (Boolean) newValue;
            if (notificationManagerFacade != null) {
                notificationManagerFacade.managePendingAlarmNotificationAndSystemSettings(showNotification);
            }
            return true;
        } else if (preference.getKey().equals(getString(R.string.key_volume))) {
            // The stream is written only when the value differs from its current volume. Flag 0
            // passes no extra audio flags.
            if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != (Integer) newValue) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (Integer) newValue, 0);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to any key refreshes every summary.
        updateSummaries();
    }

    private void updateSummaries() {

        // getString and the resource lookups below need an attached activity.
        if (getActivity() == null) {
            LogFacade.w(TAG, "Trying to update summaries on fragment not attached to activity.");
            return;
        }

        // Snooze
        ListPreference preference = (ListPreference) findPreference(getString(R.string.key_snooze_time));
        preference.setSummary(getString(R.string.snooze_summary) + " " + preference.getEntry() + ".");

        // Auto Increase Volume
        preference = (ListPreference) findPreference(getString(R.string.key_auto_increase_volume));
        if (preference.getValue().equals("0")) {
            preference.setSummary(getString(R.string.auto_increase_volume_summary_disabled));
        } else {
            preference.setSummary(getString(R.string.auto_increase_volume_summary, preference.getEntry()));
        }

        // Sorting
        preference = (ListPreference) findPreference(getString(R.string.key_sorting));
        preference.setSummary(getString(R.string.sorting_summary, preference.getEntry()));

        // Volume
        preference = (ListPreference) findPreference(getString(R.string.key_auto_increase_volume));
        final Preference volumePreference = findPreference(getString(R.string.key_volume));
        if (preference.getValue().equals("0")) {
            volumePreference.setSummary(getString(R.string.volume_summary));
        } else {
            volumePreference.setSummary(getString(R.string.volume_summary_auto_increase));
        }

        // Auto-silence
        preference = (ListPreference) findPreference(getString(R.string.key_auto_silence));
        if (preference.getValue().equals("0")) {
            preference.setSummary(R.string.auto_silence_never);
        } else {
            // The stored value is parsed as an integer and formatted into the summary.
            preference.setSummary(getString(R.string.auto_silence_summary, Integer.parseInt(preference.getValue())));
        }

        // Return to action after firing
        preference = (ListPreference) findPreference(getString(R.string.key_return_to_action));
        final int actionAfterRing = Integer.valueOf(preference.getValue());
        // Values 1 and 2 index the return_to_action_entries array, so that array's order must
        // follow the stored values. Any other value leaves the summary unchanged.
        switch (actionAfterRing) {
            case 0:
                preference.setSummary(getString(R.string.return_to_action_summary_disabled));
                break;

            case 1:
            case 2:
                preference.setSummary(getString(R.string.return_to_action_summary,
                        getActivity().getApplicationContext().getResources()
                                .getStringArray(R.array.return_to_action_entries)[actionAfterRing].toLowerCase(Locale.getDefault())));
                break;
        }

        // Long click behaviour
        preference = (ListPreference) findPreference(getString(R.string.key_long_click_to_action));
        // Values 1, 2 and 3 name snooze, stop, or both. Unlisted values leave the summary
        // unchanged.
        switch (Integer.valueOf(preference.getValue())) {
            case 0:
                preference.setSummary(getString(R.string.long_click_to_action_summary_disabled));
                break;
            case 1:
                preference.setSummary(getString(R.string.long_click_to_action_summary,
                        getString(R.string.text_button_snooze).toLowerCase(Locale.getDefault())));
                break;
            case 2:
                preference.setSummary(getString(R.string.long_click_to_action_summary,
                        getString(R.string.text_button_stop).toLowerCase(Locale.getDefault())));
                break;
            case 3:
                preference.setSummary(getString(R.string.long_click_to_action_summary_plural,
                        getString(R.string.text_button_stop).toLowerCase(Locale.getDefault()),
                        getString(R.string.text_button_snooze).toLowerCase(Locale.getDefault())));
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final ContentResolver contentResolver = activity.getContentResolver();
            if (contentResolver != null) {
                // This removes the observer registered in onCreatePreferencesFix.
                contentResolver.unregisterContentObserver(settingsContentObserver);
            }
        }
    }

    /**
     * As an inner class it reads the fragment's audioManager and volumePreference.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver() {
            // A no-argument Handler binds to the creating thread's Looper; here that is the
            // fragment's lifecycle thread, so onChange runs there and may touch the preference.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (audioManager != null && volumePreference != null) {
                final int newValue = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                // The slider is updated only when it differs, for example not after the slider
                // itself has just set the stream volume.
                if (newValue != volumePreference.getValue()) {
                    volumePreference.setValue(newValue);
                }
            }
        }
    }
}
