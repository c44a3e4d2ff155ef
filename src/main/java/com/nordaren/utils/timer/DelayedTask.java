/*
 * start replaces any earlier schedule with a fresh Timer, and running tracks whether a tick is
 * still due. cancel stops the timer and clears the flag.
 */
package com.nordaren.utils.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs onTick on its own timer thread after a delay, once or repeatedly with the delay as the
 * period. It can be started again after cancel.
 */
public class DelayedTask {
    private final boolean daemon;
    private Timer timer;
    private volatile boolean running;

    public DelayedTask(boolean daemon) {
        this.daemon = daemon;
    }

    public void onTick() {
    }

    public synchronized void start(long delayMs, final boolean repeat) {
        // A cancelled Timer cannot take new tasks, so each start cancels the old one and builds a
        // new Timer.
        cancel();
        timer = new Timer(daemon);
        running = true;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!repeat) {
                    // A one-shot task is no longer due once it fires, so isRunning turns false
                    // before onTick runs.
                    running = false;
                }
                onTick();
            }
        };
        if (repeat) {
            // With repeat, the period equals the delay: 500 gives ticks at 500, 1000 and 1500 ms.
            // Timer rejects a period of zero or less.
            timer.schedule(task, delayMs, delayMs);
        } else {
            timer.schedule(task, delayMs);
        }
    }

    public synchronized void cancel() {
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
