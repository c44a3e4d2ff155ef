/*
 * Extends the device monitor with LAN-only operations: renaming, adding and removing devices,
 * stopping a search, and a listener that is told when a LAN search starts and finishes.
 */
package com.pelrelio.monitor;

import com.nordaren.core.model.XmDevice;

public interface LanDeviceController extends DeviceMonitor {
    interface LanDeviceListener {
        void onSearchStarted();
        void onSearchFinished();
    }

    void setDeviceName(int cameraId, String name);

    void setListener(LanDeviceController.LanDeviceListener l);

    void addDevice(XmDevice dev);
    void removeDevice(int cameraId);

    void stopLanSearch();
}
