/*
 * Static network helpers. One packs an order and a type into one int. One maps a configured
 * network name to an operator code through ConfigManager's NetConfigProvider. One formats an IPv4
 * address held in a long, lowest byte first.
 */
package com.nordaren.core.settings;

import com.nordaren.core.config.ConfigManager;
import com.nordaren.core.d.NetConfigProvider;

public class NetUtils {
    public static int combine(int order, int type) {
        // If either value is zero the result is 0. Otherwise order fills bits 8 and up and type
        // the low byte: order 2 and type 3 give 512 + 3 = 515. A type above 255 would run into the
        // order bits.
        if (order == 0 || type == 0) {
            return 0;
        }
        return (order << 8) + type;
    }

    public static int getOperatorCode(String configName) {
        NetConfigProvider cfg = ConfigManager.getNetConfigProvider();
        // The names "net_world" and "net_edu", and any unmatched name, all give 0, so 0 cannot
        // tell them apart.
        if (configName.equals(cfg.getNetType("net_world"))
                || configName.equals(cfg.getNetType("net_edu"))) {
            return 0;
        } else if (configName.equals(cfg.getNetType("net_tel"))) {
            return 1;
        } else if (configName.equals(cfg.getNetType("net_cnc"))) {
            return 2;
        } else if (configName.equals(cfg.getNetType("net_cmc"))) {
            return 3;
        } else {
            return 0;
        }
    }

    public static String ipToString(long ipLong) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((ipLong >>> 0) & 0xFF));
        sb.append(".");
        sb.append(String.valueOf((ipLong >>> 8) & 0xFF));
        sb.append(".");
        sb.append(String.valueOf((ipLong >>> 16) & 0xFF));
        sb.append(".");
        sb.append(String.valueOf(ipLong >>> 24));
        return sb.toString();
    }
}
