/*
 * Repeats a task on the main looper every 500 ms between start() and stop(): start posts tick
 * after one interval, and each tick runs the task and then posts itself again. The running flag is
 * shared by all three, and stop both clears it and removes the pending tick.
 */
package com.mivorio.dev288282.app335976;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(), e.g. to make the
 * elapsed time blink while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first tick comes one interval after start. Starting a running timer changes nothing.
     */
    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
