/*
 * Lets a host ask the alarm tab to reload, optionally jumping to the top.
 */
package com.pelrelio.activity.main;

public interface AlarmTabCallback {
    void refreshList(boolean hasNewAlarm);
}
