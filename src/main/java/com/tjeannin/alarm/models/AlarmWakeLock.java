/*
 * Keeps at most one process-wide partial wake lock, created with ACQUIRE_CAUSES_WAKEUP and held
 * for at most ten minutes. acquireCpuWakeLock does nothing while a lock is still referenced, so
 * each acquire must be paired with releaseCpuLock before a new lock can be taken.
 */
package com.tjeannin.alarm.models;

import android.content.Context;
import android.os.PowerManager;

public class AlarmWakeLock {

    private static final String TAG = "AlarmWakeLock";

    private static PowerManager.WakeLock wakeLock;

    private static PowerManager.WakeLock createWakeLock(Context context) {
        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // Without a power service no lock is created, and the acquire below is skipped.
        if (powerManager != null) {
            return powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        }
        return null;
    }

    public static void acquireCpuWakeLock(Context context) {
        // A second acquire while a lock is referenced neither takes another lock nor restarts the
        // timeout.
        if (wakeLock != null) return;

        wakeLock = createWakeLock(context);
        if (wakeLock != null) {
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }

    public static void releaseCpuLock() {
        // The lock is cleared even after its timeout has released it, so a later acquire takes a
        // new one.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
