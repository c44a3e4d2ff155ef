/*
 * Narrows the base checker for one device type: the three perspective-view actions always answer
 * false, and every other action falls through to BaseFeatureChecker.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

public class Type1FeatureChecker extends BaseFeatureChecker {

    /**
     * Device type 1 is the pan-tilt type: it keeps the PTZ features and refuses the three
     * perspective views.
     */
    @Override
    public boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action) {
        boolean isSupport;
        switch (action) {

            case Feature_perspectLookup:
            case Feature_perspectOverlooking:
            case Feature_perspectSidelook:
                isSupport = false;
                break;
            default:
                // Every action not listed above, the PTZ ones included, gets exactly what the base
                // class returns.
                isSupport = super.isFeatureSupported(xmDevice, action);
        }
        return isSupport;
    }
}
