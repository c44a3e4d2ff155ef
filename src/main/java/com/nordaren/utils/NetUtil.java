/*
 * Facade over WifiUtil, NetworkChecker and WifiManager that holds the application context and
 * builds a new helper on each call, so nothing is cached.
 */
package com.nordaren.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtil {
    private final Context context;

    public NetUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getCurrentSsid() {
        return new WifiUtil(context).getCurrentSsid();
    }

    public boolean isNetworkAvailable() {
        return new NetworkChecker(context).isNetworkAvailable();
    }

    public boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }
}
