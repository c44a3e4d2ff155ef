/*
 * Subclasses ConfigWifiWork without overriding anything, so start, resume, pause and both exits
 * run exactly as in the superclass.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.sysInterface.IXmSystem;

/**
 * Wi-Fi adding for BoYun cameras: the Wi-Fi configuration and binding of ConfigWifiWork, sent
 * with the mixed link.
 */
public class BoYunWork extends ConfigWifiWork {

    public BoYunWork(String ssid, String psw, BinderManager controller, Context context, BindHelper binder, IXmSystem system, LogCallback logger) {
        // Passes every argument through in order and supplies only the link type. justConfigWifi
        // keeps its default of false unless it is set before start.
        super(ssid, psw, XmLinkType.MixLink, controller, context, binder, system, logger);
    }
}
