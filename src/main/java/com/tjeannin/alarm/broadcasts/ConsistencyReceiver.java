/*
 * Starts ConsistencyService in the foreground for whatever broadcast it is registered for, logging
 * the received intent first.
 */
package com.tjeannin.alarm.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.content.ContextCompat;

import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.services.ConsistencyService;

/**
 * Standard Android BroadcastReceiver, to start {@link com.tjeannin.alarm.services.ConsistencyService}.
 */
public class ConsistencyReceiver extends BroadcastReceiver {

    private static final String TAG = "ConsistencyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFacade.d(TAG, "Handling intent ", intent);
        Intent serviceIntent = new Intent(context, ConsistencyService.class);
        // On newer Android versions the started service must call startForeground soon after
        // starting, or the system stops it.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
