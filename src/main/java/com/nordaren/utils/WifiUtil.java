/*
 * Reads the SSID of the connected Wi-Fi network through WifiManager and normalizes it for display.
 */
package com.nordaren.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
    private final Context context;

    public WifiUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The SSID of the connected Wi-Fi without quotes, "" when there is none.
     */
    public String getCurrentSsid() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // A missing SSID and WifiManager's UNKNOWN_SSID placeholder both give "".
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // The length check keeps a lone quote from being cut. A quoted "Home" becomes Home, and an
        // unquoted SSID is returned as is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
