package com.tjeannin.alarm.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.content.ContextCompat;

import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.services.ConsistencyService;

public class InitReceiver extends BroadcastReceiver {

    private static final String TAG = "InitReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFacade.d(TAG, "Handling intent ", intent);
        // This is a broadcasted intent, so we do not want it to be a launcher for
        // the foreground activity that reports inconsistencies.
        Intent serviceIntent = new Intent(context, ConsistencyService.class);
        // False keeps a broadcast from opening the activity that reports inconsistencies.
        serviceIntent.putExtra("extra_report_inconsistencies", false);
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
