/*
 * Checker for device type 0. Track, guard, 360 union and calibrate are refused, and other features
 * use the suffix rules, which for brightness also accept type-0 parameters without a '-'.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * 普通模式支持的能力
 *
 */

public class StandardFeatureChecker extends BaseFeatureChecker {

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
