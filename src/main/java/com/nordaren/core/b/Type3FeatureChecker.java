/*
 * Checker for device type 3. It logs each query, refuses track, guard, 360 union, calibrate and
 * the lookup and overlooking perspectives, and passes everything else to the suffix rules.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.utils.log.Logger2;

public class Type3FeatureChecker extends BaseFeatureChecker {

    @Override
    public boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action) {
        // This runs before the switch, so refused queries are recorded too.
        Logger2.log("CHECK", "====check== " + xmDevice.getmDevType() + " " + action);
        boolean isSupport;
        switch (action) {

            case Feature_PTZTrack:
            case Feature_perspectLookup:
            case Feature_PTZGuard:
            case Feature_perspectOverlooking:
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
