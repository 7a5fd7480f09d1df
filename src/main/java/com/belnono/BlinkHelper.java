package com.belnono;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second, e.g. to make the elapsed time blink. */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    /**
     * The main looper makes ticks run on the UI thread, whichever thread built the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted after this one runs, so ticks are at least 500 ms apart.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starts repeating; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after 500 ms, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops repeating; safe when not running. */
    public void stop() {
        running = false;
        // Removes the pending tick, so none runs after a stop made outside a tick.
        handler.removeCallbacks(loop);
    }
}
