/*
 * Holds a single long value, read and written through plain accessors.
 */
package com.nordaren.core.model;

public class XmFwParams {
    private long value1;

    public long getValue1() {
        return value1;
    }

    public void setValue1(long value1) {
        this.value1 = value1;
    }
}
