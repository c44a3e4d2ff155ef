/*
 * Checker used for device type -1. Track, guard, 360 union and calibrate are always unsupported,
 * and every other feature falls through to the parameter-suffix checks.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * 默认的判断
 */

public class DefaultFeatureChecker extends BaseFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action) {
        boolean isSupport;
        switch (action) {

            case Feature_PTZTrack:

            case Feature_PTZGuard:
            case Feature_360union:
            case Feature_calibrate:
                isSupport = false;
                break;
            default:
                isSupport = super.isFeatureSupported(xmDevice, action);
        }
        return isSupport;
    }
}
