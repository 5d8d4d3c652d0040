/*
 * Runs a given tick on the main thread every half second until stopped, using one runnable that
 * reschedules itself on a main-looper handler.
 */
package com.normerio.billieeilishbestsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every BLINK_MILLIS while started. start and stop may be called
 * any number of times; a second start does not add a second loop.
 */
final class BlinkController {
    private static final long BLINK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable loop;

    BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // After each tick the loop reschedules itself; removeCallbacks in stop cancels the
                // next run.
                handler.postDelayed(this, BLINK_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes after one interval, not at once.
            handler.postDelayed(loop, BLINK_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
