package com.tjeannin.alarm.activities;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.services.OperationService;
import com.tjeannin.alarm.services.RingService;
import com.tjeannin.alarm.services.VoiceService;

/**
 * The ringing screen: shows the alarm that fired, plays it through RingService and offers Snooze
 * and Stop. ACTION_NEUTRAL only brings the screen back while it rings.
 */
public class SensorRingActivity extends AwakeActivity implements View.OnClickListener,
        View.OnLongClickListener, SensorEventListener {

    public static final String ACTION_RING = "com.tjeannin.alarm.activities.RingActivity.ACTION_RING";
    public static final String ACTION_SNOOZE = "com.tjeannin.alarm.activities.RingActivity.ACTION_SNOOZE";
    public static final String ACTION_NEUTRAL = "com.tjeannin.alarm.activities.RingActivity.ACTION_NEUTRAL";

    /** Gravity along the screen's axis beyond which the phone counts as face up or down. */
    private static final float FACE_GRAVITY = 7f;

    private Uri alarmUri;
    private TextView timeView;
    private TextView nameView;
    private SensorManager sensorManager;
    private boolean faceUpSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring);
        timeView = (TextView) findViewById(R.id.ring_time);
        nameView = (TextView) findViewById(R.id.ring_name);

        // 0 none, 1 snooze, 2 stop, 3 both need a long click.
        int longClickToAction = PreferencesFacade.getLongClickToAction(this);
        setUpButton(findViewById(R.id.ring_snooze), longClickToAction == 1 || longClickToAction == 3);
        setUpButton(findViewById(R.id.ring_stop), longClickToAction == 2 || longClickToAction == 3);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handleIntent(getIntent());
    }

    private void setUpButton(View button, boolean needsLongClick) {
        if (needsLongClick) {
            button.setOnLongClickListener(this);
        } else {
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (!ACTION_RING.equals(action) && !ACTION_SNOOZE.equals(action)) {
            return;
        }
        alarmUri = intent.getData();

        if (ACTION_SNOOZE.equals(action)) {
            // The snooze has fired: the alarm is no longer snoozed.
            getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri),
                    new AlarmContentValuesBuilder().setSnoozed(false).build(), "", null);
        }

        AlarmCursor alarmCursor = AlarmHelpers.getAlarmCursor(getContentResolver(), AlarmHelpers.getId(alarmUri));
        if (alarmCursor.getCount() == 0) {
            alarmCursor.close();
            finish();
            return;
        }
        timeView.setText(StringHelpers.getTime(this, alarmCursor.getHour(), alarmCursor.getMinute()));
        nameView.setText(alarmCursor.getName());

        Intent ringIntent = new Intent(this, RingService.class);
        ringIntent.setData(Uri.parse(alarmCursor.getRingtoneUri()));
        ringIntent.putExtra(RingService.EXTRA_ALARM_URI, alarmUri.toString());
        ringIntent.putExtra(RingService.EXTRA_CAN_VIBRATE, true);
        ringIntent.putExtra(RingService.EXTRA_CAN_AUTO_INCREASE_VOLUME, true);
        ringIntent.putExtra(RingService.EXTRA_FOREGROUND_NOTIFICATION, true);
        startService(ringIntent);
        alarmCursor.close();
    }

    @Override
    public void onClick(View view) {
        act(view.getId());
    }

    @Override
    public boolean onLongClick(View view) {
        act(view.getId());
        return true;
    }

    private void act(int buttonId) {
        if (buttonId == R.id.ring_snooze) {
            snooze();
        } else if (buttonId == R.id.ring_stop) {
            stop();
        }
    }

    private void snooze() {
        if (alarmUri != null) {
            // The provider schedules the snooze and shows its notification.
            getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri),
                    new AlarmContentValuesBuilder().setSnoozed(true).build(), "", null);
            say(VoiceService.ACTION_SAY_SNOOZE);
        }
        endRinging();
    }

    private void stop() {
        if (alarmUri != null) {
            AlarmCursor alarmCursor = AlarmHelpers.getAlarmCursor(getContentResolver(), AlarmHelpers.getId(alarmUri));
            if (alarmCursor.getCount() > 0) {
                if (alarmCursor.isRepeating()) {
                    // Stays active: the provider schedules its next day.
                    getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri),
                            new AlarmContentValuesBuilder().setActive(true).setSnoozed(false).build(), "", null);
                } else if (alarmCursor.isDroppedAfterRing()) {
                    Intent deleteIntent = new Intent(this, OperationService.class);
                    deleteIntent.setAction(OperationService.ACTION_DELETE_ALARM);
                    deleteIntent.setData(alarmUri);
                    startService(deleteIntent);
                } else {
                    getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri),
                            new AlarmContentValuesBuilder().setActive(false).setSnoozed(false).build(), "", null);
                }
            }
            alarmCursor.close();
            say(VoiceService.ACTION_SAY_STOP);
        }
        endRinging();
    }

    private void say(String voiceAction) {
        if (PreferencesFacade.isVoiceEnabled(this)) {
            Intent voiceIntent = new Intent(this, VoiceService.class);
            voiceIntent.setAction(voiceAction);
            startService(voiceIntent);
        }
    }

    private void endRinging() {
        stopService(new Intent(this, RingService.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (PreferencesFacade.getReturnToAction(this) != 0 && accelerometer != null) {
            faceUpSeen = false;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Acts once the phone, seen face up, is turned face down: 1 snoozes, 2 stops.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float gravity = event.values[2];
        if (gravity > FACE_GRAVITY) {
            faceUpSeen = true;
        } else if (gravity < -FACE_GRAVITY && faceUpSeen) {
            faceUpSeen = false;
            act(PreferencesFacade.getReturnToAction(this) == 1 ? R.id.ring_snooze : R.id.ring_stop);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
