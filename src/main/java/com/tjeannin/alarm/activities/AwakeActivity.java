/*
 * Wakes the device and shows this activity over the lock screen: onCreate acquires a wake lock
 * that turns the screen on and sets window flags, and onDestroy releases that same lock.
 */
package com.tjeannin.alarm.activities;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Wakes up the phone and display an activity on top of the screen.
 */
public class AwakeActivity extends ConsistencyActivity {

    private static final String TAG = "AwakeActivity";

    /**
     * Acquired in onCreate with no timeout, so it stays held until onDestroy releases it.
     */
    private PowerManager.WakeLock screenLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        screenLock.acquire();

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this release, the untimed lock would keep the screen on after the activity is
        // gone.
        screenLock.release();
    }
}
