/*
 * A repeating half-second tick on the main looper, driven by one Runnable that posts itself again
 * after each tick.
 */
package com.lordezo.nabulsi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Posting again after the tick keeps the chain going; stop() breaks it by removing
                // the single pending post.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    /** Starts ticking; a running timer starts over. */
    void start() {
        // Removing first keeps a single chain alive, so calling start() twice does not double the
        // tick rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
