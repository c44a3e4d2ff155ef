/*
 * Builds handlers whose messages run on a fresh background HandlerThread. A message reaches the
 * optional callback only while the owner's isAlive() is true. Without a callback, every message is
 * dropped.
 */
package com.nordaren.utils.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Each create starts a new HandlerThread; the caller quits its looper when done. Messages reach
 * the callback only while the owner is alive.
 */
public class LooperHandler {

    public interface Callback<T> {
        boolean handleLoginResult(T owner, Message msg);
    }

    public static Handler create(IBaseComtext owner) {
        return create(owner, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Handler create(final IBaseComtext owner, final Callback callback) {
        HandlerThread thread = new HandlerThread("LooperHandler");
        thread.start();
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Both checks run for each message, so an owner that dies later stops receiving;
                // the callback's boolean result is ignored.
                if (callback != null && owner.isAlive()) {
                    callback.handleLoginResult(owner, msg);
                }
            }
        };
    }
}
