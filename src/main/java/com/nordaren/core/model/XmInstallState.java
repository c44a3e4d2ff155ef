/*
 * Carries one int angle, fixed at construction since no setter exists.
 */
package com.nordaren.core.model;

public class XmInstallState {
    private int mAngle;

    public XmInstallState(int angle) {
        this.mAngle = angle;
    }

    public int getmAngle() {
        return mAngle;
    }
}
