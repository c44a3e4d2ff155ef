/*
 * Runs a native Wi-Fi send, whose callback collects the uuids of cameras that report in, alongside
 * the inherited LAN search, which binds only uuids collected that way. The sending and sendExited
 * flags, guarded by this object's lock, keep the native start and stop calls paired. pause stops
 * both phases, and exitSend stops the send for good.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmSystem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wi-Fi adding: sends the network name and password to cameras waiting for configuration, then
 * (unless only Wi-Fi is to be configured) binds those of them that show up on the LAN.
 */
public class ConfigWifiWork extends LanWork {

    private final XmLinkType linkType;
    private boolean justConfigWifi = false;
    private boolean sending = false;
    private boolean sendExited = false;
    /**
     * The set is never cleared, so a camera that joined before a pause is still accepted after
     * resume.
     */
    private final Set<String> joined = Collections.synchronizedSet(new HashSet<String>());

    private final IXmOnLanSearchDevListener joinListener = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice device) {
            joined.add(device.getmUuid());
        }
    };

    public ConfigWifiWork(String ssid, String psw, XmLinkType linkType, BinderManager controller, Context context, BindHelper binder, IXmSystem system, LogCallback logger) {
        super(ssid, psw, controller, context, binder, system, logger);
        this.linkType = linkType;
    }

    /**
     * The flag is read only in start and resume, so it must be set before start to keep the search
     * from running.
     */
    public void setJustConfigWifi(boolean justConfigWifi) {
        this.justConfigWifi = justConfigWifi;
    }

    @Override
    protected boolean accept(XmDevice device) {
        return joined.contains(device.getmUuid());
    }

    @Override
    public void start() {
        beginSend();
        if (!justConfigWifi) {
            super.start();
        }
    }

    @Override
    public void resume() {
        beginSend();
        if (!justConfigWifi) {
            super.resume();
        }
    }

    @Override
    public void pause() {
        endSend();
        super.pause();
    }

    @Override
    public void exitSend() {
        synchronized (this) {
            sendExited = true;
        }
        endSend();
    }

    private void beginSend() {
        synchronized (this) {
            // Returns early when already sending, so two resumes start the native send once. It
            // also returns after exitSend, so no later resume restarts the send.
            if (sendExited || sending) {
                return;
            }
            sending = true;
        }
        boolean res = XmSysApi.getInstance().native_configWifiStart(ssid, psw, linkType, joinListener);
        logger.log("@configWifi send ssid:" + ssid + " res:" + res);
        // On failure the flag is cleared so the next start or resume retries. The native call
        // itself runs outside the lock.
        if (!res) {
            synchronized (this) {
                sending = false;
            }
        }
    }

    private void endSend() {
        synchronized (this) {
            if (!sending) {
                return;
            }
            sending = false;
        }
        XmSysApi.getInstance().native_configWifiStop();
    }
}
