/*
 * Counts run on a daemon Timer thread; start zeroes them and schedules report every PERIOD_MS,
 * starting one period later, and stop cancels the timer so start can run again. Every access to
 * the counters and the listener holds the instance lock, but report calls the listener after
 * releasing it.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.sysInterface.OnStreamRateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sums the stream bytes and reports them once a second to the listener, in KB per second.
 */
public class BitrateMonitor {
    private static final long PERIOD_MS = 1000L;
    private OnStreamRateListener listener;
    private long videoBytes;
    private long audioBytes;
    private Timer timer;

    public synchronized void setListener(OnStreamRateListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while running is ignored, so the counters are not reset and no second
        // timer is created.
        if (timer != null) {
            return;
        }
        videoBytes = 0;
        audioBytes = 0;
        timer = new Timer("BitrateMonitor", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                report();
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized void addAudioBytes(int bytes) {
        audioBytes += bytes;
    }

    public synchronized void addVideoBytes(int bytes) {
        videoBytes += bytes;
    }

    private void report() {
        OnStreamRateListener l;
        long video;
        long audio;
        synchronized (this) {
            l = listener;
            // Example: 262144 bytes in one period gives 262144*1000/1000/1024 = 256 KB/s; integer
            // division means a period with under 1024 bytes reports 0.
            video = videoBytes * 1000 / PERIOD_MS / 1024;
            audio = audioBytes * 1000 / PERIOD_MS / 1024;
            videoBytes = 0;
            audioBytes = 0;
        }
        if (l != null) {
            l.onStreamRate(video, audio);
        }
    }
}
