/*
 * Caches one MediaPlayer per raw resource in a static map and schedules playback on the main
 * thread. preload must run before play does anything, and play and stop use the cached player
 * under the class lock.
 */
package com.nordaren.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

/**
 * Raw sounds loaded once by preload and played by resource id.
 */
public class SoundPlayer {
    private static final SparseArray<MediaPlayer> players = new SparseArray<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized void preload(Context context, int rawRes) {
        // A resource that is already loaded is not loaded again, and a failed create leaves
        // nothing cached.
        if (players.get(rawRes) == null) {
            MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), rawRes);
            if (mp != null) {
                players.put(rawRes, mp);
            }
        }
    }

    /**
     * Starts the sound after delayMs; the listener, when given, hears the end of the sound.
     */
    public static synchronized void play(int rawRes, int delayMs, final MediaPlayer.OnCompletionListener listener) {
        final MediaPlayer mp = players.get(rawRes);
        if (mp == null) {
            // Sounds that were never preloaded are skipped silently.
            return;
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Locks the class again because the posted task runs later on the main thread.
                synchronized (SoundPlayer.class) {
                    mp.setOnCompletionListener(listener);
                    // Rewinds so each play starts from the beginning.
                    mp.seekTo(0);
                    mp.start();
                }
            }
        }, mp, SystemClock.uptimeMillis() + delayMs);
    }

    public static synchronized void stop(int rawRes, MediaPlayer.OnCompletionListener listener) {
        MediaPlayer mp = players.get(rawRes);
        if (mp != null) {
            // Cancels any delayed start that has not run yet.
            handler.removeCallbacksAndMessages(mp);
        }
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            if (listener != null) {
                // Called here because pause does not fire the completion callback.
                listener.onCompletion(mp);
            }
        }
    }
}
