/*
 * Runs a caller-supplied Runnable on the main thread every 500 ms. start() posts tick, which runs
 * blink and then posts itself again, and the chain continues until stop() removes the pending
 * tick.
 */
package com.cyvalor.goodapps;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second, from start() until stop(). */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a second start while running restarts the beat rather than doubling it. */
    public void start() {
        // Removing first leaves only one self-reposting chain. The first blink comes a full
        // interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
