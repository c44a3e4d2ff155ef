/*
 * Lazily creates one shared SdkHelper holding the logger DeviceManager supplies at first use.
 * getInstance is synchronized, so concurrent first calls create only one instance, and the logger
 * stays the one fetched then.
 */
package com.nordaren.core.sdk;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.sys.DeviceManager;

public class SdkHelper {
    private static SdkHelper instance;

    public final LogCallback logger;

    private SdkHelper(LogCallback logger) {
        this.logger = logger;
    }

    public static synchronized SdkHelper getInstance() {
        if (instance == null) {
            instance = new SdkHelper(DeviceManager.getInstance().getLogger());
        }
        return instance;
    }
}
