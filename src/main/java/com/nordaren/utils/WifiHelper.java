/*
 * Reads the RSSI in dBm of the current Wi-Fi connection, returning 0 when the Wi-Fi service or
 * connection info is unavailable.
 */
package com.nordaren.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper {
    private final Context context;

    public WifiHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getWifiRssi() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null ? 0 : info.getRssi();
    }
}
