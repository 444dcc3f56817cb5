/*
 * Wraps the caller's task in a Runnable that re-posts itself to the main-looper Handler after
 * every run, so ticks continue until stop removes the pending post.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated start from queuing a second chain of ticks.
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
