/*
 * Speaks a short message on the alarm stream when an alarm is snoozed or stopped, then stops
 * itself. The TextToSpeech engine initializes asynchronously, so a request made before onInit is
 * kept in queuedUtterance and spoken once the engine is ready. Every utterance uses the service
 * tag as its id, which the completion listener matches before calling stopSelf. An initialization
 * error also stops the service.
 */
package com.tjeannin.alarm.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;

import java.util.HashMap;
import java.util.Locale;

public class VoiceService extends Service implements TextToSpeech.OnInitListener {

    public static final String TAG = "VoiceService";
    
    public static final String ACTION_SAY_STOP = "com.tjeannin.alarm.services.VoiceService.ACTION_SAY_STOP";
    public static final String ACTION_SAY_SNOOZE = "com.tjeannin.alarm.services.VoiceService.ACTION_SAY_SNOOZE"; 

    private TextToSpeech textToSpeech;
    private boolean textToSpeechReady;
    private String queuedUtterance;
    private HashMap<String, String> parameters;

    @Override
    public void onCreate() {
        super.onCreate();

        textToSpeechReady = false;
        textToSpeech = new TextToSpeech(getApplicationContext(), this);
        queuedUtterance = null;
        parameters = new HashMap<String, String>();
        // Make sure utterances are played on the alarm stream
        parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
        parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);

        LogFacade.v(TAG, "Voice service has been created.");
    }

    @Override
    public void onInit(int status) {

        // On success, the language is set to the default locale, or else US English, when the
        // engine reports exactly LANG_AVAILABLE for it; otherwise the engine's language is left
        // unchanged.
        if (status == TextToSpeech.SUCCESS) {

            // Configure text to speech language.
            if (textToSpeech.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_AVAILABLE) {
                textToSpeech.setLanguage(Locale.getDefault());
            } else if (textToSpeech.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                textToSpeech.setLanguage(Locale.US);
            }

            // Stop the service once the utterance is finished playing.
            textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String id) {

                    if (id.equals(TAG)) {
                        stopSelf();
                    }
                }
            });
            // Speak queued utterance if any
            textToSpeechReady = true;
            // The ready flag is already set at this point, so any later start command speaks
            // directly instead of queuing.
            if (queuedUtterance != null) {
                // QUEUE_ADD appends after anything already speaking rather than cutting it off.
                textToSpeech.speak(queuedUtterance, TextToSpeech.QUEUE_ADD, parameters);
            }
            LogFacade.d(TAG, "TextToSpeech initialized.");

        } else if (status == TextToSpeech.ERROR) {
            LogFacade.d(TAG, "Could not initialize TextToSpeech.");
            // No utterance can complete, so nothing else would stop the service.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogFacade.d(TAG, "Handling intent ", intent);

        // Handle intent.
        String utterance = null;
        // Only the two known actions produce text; any other or missing action leaves utterance
        // null, and nothing is spoken.
        String action = intent.getAction();
        if (action != null) {

            if (action.equals(ACTION_SAY_SNOOZE)) {
                utterance = getSnoozeMessage();
            } else if (action.equals(ACTION_SAY_STOP)) {
                utterance = getStopMessage();
            }
        }

        if (utterance != null) {
            // Speak the utterance now or queue it until initialization is complete
            if (!textToSpeechReady) {
              // Only one pending utterance is held, so a second request before initialization
              // replaces the first.
              queuedUtterance = utterance;
            } else {
              textToSpeech.speak(utterance, TextToSpeech.QUEUE_ADD, parameters);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed, so
        // an unspoken message is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (textToSpeech != null) {
            // shutdown releases the engine on every destroy, including the stop that follows
            // completed speech.
            textToSpeech.shutdown();
        }

        LogFacade.d(TAG, "Voice service has been destroyed.");
    }

    /**
     * Creates the utterance to be spoken by TTS when the alarm is snoozed. The
     * utterance contains information about when the alarm will ring next.
     */
    private String getSnoozeMessage() {

        int minutes = PreferencesFacade.getSnoozeTime(this);
        // The next ring time is now plus the snooze preference in minutes. The long factor keeps
        // the product in long, so 10 minutes adds 600000 ms.
        long timeInMillis = System.currentTimeMillis() + minutes * 60000L;

        String wakeupMessage = getString(R.string.voice_next_alarm_in) + " ";
        // The minute count both picks the plural form and is passed as the format argument.
        wakeupMessage += getResources().getQuantityString(R.plurals.minute, minutes, minutes) + ", ";
        wakeupMessage += getString(R.string.voice_it_will_be) + ", ";
        // FORMAT_SHOW_TIME renders only the clock time of the computed moment.
        wakeupMessage += DateUtils.formatDateTime(getApplicationContext(), timeInMillis,
                DateUtils.FORMAT_SHOW_TIME);

        return wakeupMessage;
    }

    /**
     * Returns the alarm stop message.
     */
    private String getStopMessage() {
        return getString(R.string.voice_alarm_stopped);
    }
    
}
