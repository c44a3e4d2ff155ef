/*
 * Front end for feature queries: asks FeatureCheckerFactory for the checker that matches the
 * device and delegates the yes-or-no answer for one action to it. No state is kept between calls.
 */
package com.nordaren.core.feature;

import com.nordaren.core.b.FeatureCheckerFactory;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

public class FeatureChecker {

    /**
     * False for a null device or a device type without a checker.
     */
    public boolean check(XmDevice device, XmFeatureAction action) {
        com.nordaren.core.b.FeatureChecker checker = FeatureCheckerFactory.getChecker(device);
        return checker != null && checker.isFeatureSupported(device, action);
    }
}
