/*
 * Delivers messages to a weakly held owner. Each message goes first to an optional MessageCallback
 * and then, unless that returns true, to the overridable handleMessage(owner, msg). Once the owner
 * has been collected, messages are dropped without notice.
 */
package com.nordaren.utils.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its owner weakly and passes each message to handleMessage(owner, msg) while the owner is
 * still reachable.
 */
public class WeakHandler<T> extends Handler {

    public interface MessageCallback<T> {
        boolean handleMessage(T owner, Message msg);
    }

    protected WeakReference<T> activityRef;
    private MessageCallback<T> callback;

    /**
     * Runs on the main looper with no callback, so only a subclass override of
     * handleMessage(owner, msg) sees its messages.
     */
    public WeakHandler(T owner) {
        this(owner, Looper.getMainLooper());
    }

    private WeakHandler(T owner, Looper looper) {
        super(looper);
        activityRef = new WeakReference<>(owner);
    }

    /**
     * The handler runs on a HandlerThread of its own, which ends when its looper is quit.
     */
    public static <T> WeakHandler<T> create(T owner) {
        return create(owner, null);
    }

    public static <T> WeakHandler<T> create(T owner, MessageCallback<T> callback) {
        HandlerThread thread = new HandlerThread("WeakHandler");
        thread.start();
        WeakHandler<T> handler = new WeakHandler<>(owner, thread.getLooper());
        handler.callback = callback;
        return handler;
    }

    @Override
    public void handleMessage(Message msg) {
        // The owner is read once per message, so it cannot vanish between the callback and the
        // fallback.
        T owner = activityRef.get();
        if (owner != null) {
            if (callback != null && callback.handleMessage(owner, msg)) {
                return;
            }
            handleMessage(owner, msg);
        }
    }

    /**
     * Does nothing by default; subclasses override it to act on messages.
     */
    public void handleMessage(T owner, Message msg) {
    }
}
