/*
 * Picks a checker from the device type: 0 gets the standard checker, 1 the type-1 checker, 2 the
 * side-look checker, 3 the type-3 checker and -1 the default checker. A null device or any other
 * type yields null, and the unknown type is also logged, so callers must check the result before
 * use.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;

/**
 *
 * 能力检测工厂
 */

public class FeatureCheckerFactory {

    public static FeatureChecker getChecker(XmDevice xmDevice) {
        if (xmDevice == null) {
            return null;
        }
        return createChecker(xmDevice);
    }

    /**
     * A new checker is created on every call and none is cached.
     */
    private static FeatureChecker createChecker(XmDevice xmDevice) {
        BaseFeatureChecker checker;
        int mdevType = xmDevice.getmDevType();

        if (mdevType == 0) {
            checker = new StandardFeatureChecker();
        } else if (mdevType == 1) {
            checker = new Type1FeatureChecker();
        } else if (mdevType == 2) {
            checker = new SidelookFeatureChecker();
        } else if (mdevType == 3) {
            checker = new Type3FeatureChecker();
        } else if (mdevType == -1) {
            checker = new DefaultFeatureChecker();
        } else {
            checker = null;
            DeviceManager.getInstance().getLogger().log("@getCheckerFromParseDev unkown devtype:" + mdevType);
        }
        return checker;
    }

}
