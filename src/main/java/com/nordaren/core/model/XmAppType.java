/*
 * Fixed set of app kinds, each paired with a numeric value from 1 to 3.
 */
package com.nordaren.core.model;

public enum XmAppType {
    PELRELIO(1), IPC360(2), PELRELIO_COMPAT(3);

    public final int value;

    XmAppType(int value) {
        this.value = value;
    }
}
