/*
 * Holds one mutable int storage mode, zero until set.
 */
package com.nordaren.core.model;

public class XmRecordStorageLocation {
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
