/*
 * Extends IXmSecurityPlayCtrl with an audio close call and stream listener hooks. Rate listeners
 * are registered and unregistered in pairs, while the detail stream listener is simply set.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenCtrl extends IXmSecurityPlayCtrl {
    void closePlayAudio();

    void setOnGetDetailStreamListener(OnGetDetailStreamListener listener);

    void registerOnStreamRateListener(OnStreamRateListener listener);

    void unregisterOnStreamRateListener(OnStreamRateListener listener);
}
