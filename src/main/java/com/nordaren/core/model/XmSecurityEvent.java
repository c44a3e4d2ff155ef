/*
 * Carries an event type and a security version set in the constructor. XmPTZPlayController
 * forwards these events to its PTZ listeners.
 */
package com.nordaren.core.model;

public class XmSecurityEvent {
    private int mEventType;
    private int mSecurityVersion;

    public XmSecurityEvent(int eventType, int securityVersion) {
        this.mEventType = eventType;
        this.mSecurityVersion = securityVersion;
    }

    public int getmEventType() {
        return mEventType;
    }

    public int getmSecurityVersion() {
        return mSecurityVersion;
    }
}
