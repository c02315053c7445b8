/*
 * Repeats a task on the main thread every half second, starting half a second after start(), until
 * stop() removes the scheduled tick.
 */
package com.pelvitix.mckekeloffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the next tick is scheduled, so a slow task pushes later ticks
            // back.
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Prevents a second start from adding a second chain of ticks.
        if(!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
