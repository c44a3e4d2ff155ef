/*
 * Exposes only a logger accessor, and implementers choose which LogCallback to return.
 */
package com.nordaren.core.sys;

import com.nordaren.core.log.LogCallback;

/**
 * The system-wide services the managers reach through DeviceManager.getSystemInterface().
 */
public interface CoreSystem {
    LogCallback getLogger();
}
