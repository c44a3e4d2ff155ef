/*
 * Callbacks for one request: a start, then either an error or a success.
 */
package com.nordaren.utils.task;

public interface RequestListener {
    void onStart();

    void onError(NetResult.NetError error);

    void onSuccess(NetResult.NetSuccess success);
}
