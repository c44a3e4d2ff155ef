/*
 * Subclasses implement only onResult. Start and error events are ignored, and each success is
 * forwarded to onResult unchanged.
 */
package com.nordaren.utils.task;

/**
 * A RequestListener that only cares about success.
 */
public abstract class ResultCallback implements RequestListener {

    public abstract void onResult(NetResult.NetSuccess success);

    @Override
    public void onStart() {
    }

    @Override
    public void onError(NetResult.NetError error) {
    }

    @Override
    public void onSuccess(NetResult.NetSuccess success) {
        onResult(success);
    }
}
