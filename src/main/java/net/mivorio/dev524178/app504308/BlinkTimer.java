package net.mivorio.dev524178.app504308;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread about twice a second between start() and stop(). Starting a
 * running timer does not add a second chain of ticks.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
