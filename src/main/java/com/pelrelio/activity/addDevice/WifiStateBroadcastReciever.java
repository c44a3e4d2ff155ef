/*
 * register and unregister hook this receiver into the given context for the two Wi-Fi actions.
 * onReceive turns those broadcasts into the listener's two callbacks.
 */
package com.pelrelio.activity.addDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Reports changes of the Wi-Fi radio (on/off) and of the Wi-Fi connection to one listener, between register()
 * and unregister(). The state already current when registering is not reported.
 */
public class WifiStateBroadcastReciever extends BroadcastReceiver {
    private final Context context;
    private OnWifiStateListener listener;
    /**
     * Guards against registering twice and against unregistering when not registered, which
     * unregisterReceiver rejects with an exception.
     */
    private boolean registered;

    public interface OnWifiStateListener {
        void onWifiEnableChanged(boolean enabled);

        void onWifiConnectivityChanged(boolean connected);
    }

    public WifiStateBroadcastReciever(Context context) {
        this.context = context;
    }

    public void setOnWifiStateListener(OnWifiStateListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        // The flag is cleared first, so even if unregisterReceiver throws, a later call does not
        // try again.
        registered = false;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions are sticky, so registering delivers the current state at once, and that
        // first delivery is skipped here. With no listener, every broadcast is dropped.
        if (listener == null || isInitialStickyBroadcast()) {
            return;
        }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Only the settled states are reported; enabling, disabling and unknown pass silently.
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                listener.onWifiEnableChanged(true);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                listener.onWifiEnableChanged(false);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Every network state change is reported as connected or not, so the same value can
            // repeat.
            if (info != null) {
                listener.onWifiConnectivityChanged(info.isConnected());
            }
        }
    }
}
