/*
 * Callback told the id of a camera whose cache state changed.
 */
package com.nordaren.core.sysInterface;

public interface OnCacheStateChangedListener {
    void onCacheStateChanged(int cameraId);
}
