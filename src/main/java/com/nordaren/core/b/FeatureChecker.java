/*
 * Contract for deciding whether a given device supports one feature action.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

public interface FeatureChecker {
    boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action);
}
