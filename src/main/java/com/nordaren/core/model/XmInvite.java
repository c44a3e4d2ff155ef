/*
 * Pairs a device id with a software version string, both set once by the constructor and exposed
 * only through getters.
 */
package com.nordaren.core.model;

public class XmInvite {
    private int mDeviceId;
    private String mSoftwareVersion;

    public XmInvite(int deviceId, String softwareVersion) {
        mDeviceId = deviceId;
        mSoftwareVersion = softwareVersion;
    }

    public int getmDeviceId() {
        return mDeviceId;
    }

    public String getmSoftwareVersion() {
        return mSoftwareVersion;
    }
}
