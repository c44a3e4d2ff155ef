/*
 * Checker for device type 2. Only the side-look perspective is refused, and all other features use
 * the parameter-suffix rules.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

public class SidelookFeatureChecker extends BaseFeatureChecker {

    @Override
    public boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action) {
        boolean isSupport;
        switch (action) {

            case Feature_perspectSidelook:
                isSupport = false;
                break;
            default:
                isSupport = super.isFeatureSupported(xmDevice, action);
        }
        return isSupport;
    }
}
