package com.torlelor.WoodpeckerBirdSounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while isRunning is set. The
 * owner starts it by posting blinkRunnable on handler and setting isRunning; stop() ends it.
 */
public class Blinker {
    Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500;
    boolean isRunning;
    // Runs the given runnable and posts itself again for the next tick
    Runnable blinkRunnable;

    public Blinker(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(blinkRunnable);
        isRunning = false;
    }
}
