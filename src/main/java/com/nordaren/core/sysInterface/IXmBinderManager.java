/*
 * Provisioning entry point with a bind listener setter, begin calls that each take a context, SSID
 * and password, and calls that continue, pause or exit work. One beginWork overload also takes an
 * XmLinkType.
 */
package com.nordaren.core.sysInterface;

import android.content.Context;

import com.nordaren.core.model.XmLinkType;

public interface IXmBinderManager {
    void setOnBindListener(OnXmBindListener listener);

    void beginApWork(Context context, String ssid, String password);

    void beginBoYunWork(Context context, String ssid, String password);

    void beginJustConfigWifi(Context context, String ssid, String password);

    void beginLanWork(Context context, String ssid, String password);

    void beginWork(Context context, String ssid, String password);

    void beginWork(Context context, String ssid, String password, XmLinkType linkType);

    void continueWork();

    void exitAllWork();

    void exitSearchWork();

    void exitSendWork();

    void pauseWork();
}
