/*
 * Mutable Wi-Fi status: a version string, the current SSID, the local IP as an int, a MAC string
 * and a wifiDb int, all null or zero until set.
 */
package com.nordaren.core.model;

public class XmWifi {
    private String version;
    private String currentssid;
    /**
     * Held as an int rather than a dotted string; any conversion to text is left to callers.
     */
    private int localIp;
    private String mac;
    private int wifiDb;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCurrentssid() {
        return currentssid;
    }

    public void setCurrentssid(String currentssid) {
        this.currentssid = currentssid;
    }

    public int getLocalIp() {
        return localIp;
    }

    public void setLocalIp(int localIp) {
        this.localIp = localIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getWifiDb() {
        return wifiDb;
    }

    public void setWifiDb(int wifiDb) {
        this.wifiDb = wifiDb;
    }
}
