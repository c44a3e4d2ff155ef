/*
 * Contract for querying and watching a set of cameras. Callers look devices up by camera id or
 * uuid, trigger refreshes or LAN searches, and register java.util.Observer instances to be told
 * when the device list changes.
 */
package com.pelrelio.monitor;

import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.model.CameraItem;

import java.util.List;
import java.util.Observer;

/**
 * <p>
 * 提供设备的基本查询接口
 *
 */
public interface DeviceMonitor {
    List<CameraItem> getDevices();
    CameraItem getDeviceByCameraId(int cameraId);
    CameraItem getDeviceByUuid(String uuid);
    void clearOnlineFlags();
    void refresh();
    void resetDevice(int cameraId);//参数cameraId
    void updateDeviceTime(int cameraId, long syncTime);//参数cameraId
    void addObserver(Observer observer);
    void refreshBrief();
    void restartLanSearch();
    void bindDeviceCallback(int cameraId, ErrorCallback la, boolean bReportEachOnce, boolean bClearFlagOnReport);
    void bindDeviceCallbackFlagged(int cameraId, boolean bReportEachOnce, ErrorCallback la);
    void deleteObserver(Observer observer);
}
