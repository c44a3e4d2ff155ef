/*
 * Callbacks for when a stream arrives and for when its level and encryption type are known.
 */
package com.nordaren.core.sysInterface;

public interface OnGetDetailStreamListener {
    void onGetStream();

    void onGetDetailStream(int level, int encryptType);
}
