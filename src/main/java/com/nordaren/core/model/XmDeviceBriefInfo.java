/*
 * Holds only a camera id, with a plain getter and setter.
 */
package com.nordaren.core.model;

public class XmDeviceBriefInfo {
    private int mCameraId;

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }
}
