/*
 * Maps three stream modes to the fixed codes 0, 1 and 2, held in value.
 */
package com.nordaren.core.model;

public enum XmStreamMode {
    ModeAdapter(0), ModeHd(1), ModeFluency(2);

    public final int value;

    XmStreamMode(int value) {
        this.value = value;
    }
}
