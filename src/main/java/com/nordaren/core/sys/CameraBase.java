/*
 * Holds the camera id that subclasses read as mDeviceId. The field is protected and not final, so
 * subclasses may reassign it.
 */
package com.nordaren.core.sys;

/**
 * Base of the per-camera managers: the camera id every native call of the manager is made for.
 */
public abstract class CameraBase extends BaseManager {

    protected int mDeviceId;

    public CameraBase(int deviceId) {
        this.mDeviceId = deviceId;
    }
}
