/*
 * Static access point that returns NetConfigManager.getInstance() typed as a NetConfigProvider.
 */
package com.nordaren.core.config;

import com.nordaren.core.d.NetConfigManager;
import com.nordaren.core.d.NetConfigProvider;

public class ConfigManager {

    public static NetConfigProvider getNetConfigProvider() {
        return NetConfigManager.getInstance();
    }
}
