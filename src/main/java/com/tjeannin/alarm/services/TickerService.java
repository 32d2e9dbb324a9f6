/*
 * Runs a countdown of callbacks on a Handler. startTick fires the first tick at once and posts
 * each further one after the interval until the count reaches zero. Subclasses implement onTick.
 * startTick needs onCreate to have run first, because onCreate builds the handler and the
 * runnable.
 */
package com.tjeannin.alarm.services;

import android.app.Service;
import android.os.Handler;

abstract public class TickerService extends Service {

    private boolean isTicking = false;
    private Handler handler;
    private long interval;
    private Runnable runnable;
    private int numberOfTicks;

    protected boolean isTicking() {
        return isTicking;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();
        runnable = new Runnable() {

            @Override
            public void run() {

                // The count is decremented before onTick, so startTick(3, ...) delivers 2, 1 and
                // 0, the first one synchronously inside startTick.
                numberOfTicks--;
                onTick(numberOfTicks);

                if (numberOfTicks > 0) {
                    handler.postDelayed(runnable, interval);
                } else {
                    handler.removeCallbacks(runnable);
                }
            }
        };
    }

    protected void startTick(int numberOfTicks, long interval) {

        this.interval = interval;
        this.numberOfTicks = numberOfTicks;

        runnable.run();
        isTicking = true;
    }

    protected void stopTick() {

        numberOfTicks = 0;
        handler.removeCallbacks(runnable);
        isTicking = false;
    }

    abstract protected void onTick(int remainingTicks);

    @Override
    public void onDestroy() {
        super.onDestroy();

        numberOfTicks = 0;
        handler.removeCallbacks(runnable);
        isTicking = false;
    }
}
