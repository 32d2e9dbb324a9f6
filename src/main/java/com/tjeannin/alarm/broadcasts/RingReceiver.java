package com.tjeannin.alarm.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tjeannin.alarm.activities.SensorRingActivity;
import com.tjeannin.alarm.models.AlarmWakeLock;

/**
 * Turns a ring or snooze broadcast from the alarm manager into the ringing activity.
 */
public class RingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keep the CPU awake while the ringing activity is being started.
        AlarmWakeLock.acquireCpuWakeLock(context);

        Intent alarmIntent = new Intent(context, SensorRingActivity.class);
        // Action and data are copied so the activity can tell ring from snooze and which alarm
        // fired.
        alarmIntent.setAction(intent.getAction());
        alarmIntent.setData(intent.getData());
        // The FLAG_ACTIVITY_NEW_TASK enables transition from BroadcastReceiver to Activity.
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarmIntent);
    }
}
