/*
 * Tracks login state in one volatile flag that onLogin sets and onLogout clears, so the latest
 * write is visible to every thread.
 */
package com.nordaren.core.sys;

import android.content.Context;

/**
 * Follows the account session of the SDK: a session begins once the device list of a login is
 * fetched and ends with logout.
 */
public class SessionHelper {

    private final Context context;
    private volatile boolean inSession = false;

    public SessionHelper(Context context) {
        this.context = context;
    }

    public void onLogin() {
        inSession = true;
    }

    public void onLogout() {
        inSession = false;
    }
}
