/*
 * Turns each bind state into listener events. Bound by self or by another only reports and returns
 * true, while unbound runs the native bind and reports success or error. The listener may be null,
 * in which case outcomes are dropped.
 */
package com.nordaren.core.sys;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.OnXmBindListener;

/**
 * Binds the cameras the works find and reports each outcome to the bind listener.
 */
public class XmBinderManager extends BinderManager {

    private volatile OnXmBindListener bindListener;

    public XmBinderManager(BinderCore binderCore) {
        super(binderCore);
    }

    @Override
    public void setOnBindListener(OnXmBindListener listener) {
        bindListener = listener;
    }

    @Override
    protected boolean bindBySelf(String userName, String deviceUuid) {
        // Read once into a local, so a concurrent setOnBindListener(null) between the check and
        // the call cannot lead to a null call.
        OnXmBindListener l = bindListener;
        if (l != null) {
            // The listener receives uuid first and user name second, the reverse of this method's
            // parameters.
            l.addedBySelf(deviceUuid, userName);
        }
        return true;
    }

    @Override
    protected boolean bindByOther(String userName, String deviceUuid) {
        OnXmBindListener l = bindListener;
        if (l != null) {
            l.addedByOther(deviceUuid, userName);
        }
        return true;
    }

    /**
     * The camera is bound to nobody: it is bound to the logged-in account.
     */
    @Override
    protected boolean unBind(String uuid, String operator) {
        XmDevice device = sysApi.native_bindDevice(uuid);
        OnXmBindListener l = bindListener;
        // A null device means the native bind failed. The error comes from the system and false is
        // returned.
        if (device == null) {
            if (l != null) {
                l.addErr(uuid, system.xmGetErrInfo());
            }
            return false;
        }
        logger.log("@bind suc uuid:{} cameraid:{}", uuid, device.getmCameraId());
        if (l != null) {
            l.addedSuccess(device);
        }
        return true;
    }
}
