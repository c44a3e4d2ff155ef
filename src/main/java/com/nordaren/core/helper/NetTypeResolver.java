/*
 * Static wrapper that turns an IP address string into the operator code that NetUtils computes.
 */
package com.nordaren.core.helper;

import com.nordaren.core.settings.NetUtils;

public class NetTypeResolver {

    /**
     * The operator code of the address the net-type probe resolved to.
     */
    public static int resolve(String ipAddress) {
        return NetUtils.getOperatorCode(ipAddress);
    }
}
