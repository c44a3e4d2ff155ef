/*
 * State is static, shared by every caller and guarded by the class lock.
 */
package com.nordaren.core.view.decoderView;

import android.os.SystemClock;

import com.nordaren.utils.log.Logger2;

/**
 * Counts drawn frames and logs the frame rate once a second.
 */
public final class DrawStats {
    private static int frames;
    private static long periodStart;

    private DrawStats() {
    }

    public static synchronized void countFrame() {
        long now = SystemClock.elapsedRealtime();
        // Zero means no period has started yet, so the first call opens one.
        if (periodStart == 0) {
            periodStart = now;
        }
        frames++;
        if (now - periodStart >= 1000) {
            // Example: 61 frames over 1016 ms logs 61*1000/1016 = 60 fps, using integer division.
            Logger2.log("DrawStats", "fps:" + frames * 1000 / (now - periodStart));
            frames = 0;
            periodStart = now;
        }
    }
}
