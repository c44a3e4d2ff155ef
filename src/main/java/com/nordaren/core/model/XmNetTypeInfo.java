/*
 * Wraps one network type code given at construction and read back by getNet_type.
 */
package com.nordaren.core.model;

public class XmNetTypeInfo {
    private int net_type;

    public XmNetTypeInfo(int net_type) {
        this.net_type = net_type;
    }

    public int getNet_type() {
        return net_type;
    }
}
