/*
 * Device add outcomes: added by self or by another user, manager connection error for a uuid,
 * failure with XmErrInfo, or success carrying the new XmDevice.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;

public interface OnXmBindListener {
    void addedBySelf(String uuid, String user);

    void addedByOther(String uuid, String user);

    void onDevConnectMgrErr(String uuid);

    void addErr(String uuid, XmErrInfo info);

    void addedSuccess(XmDevice device);
}
