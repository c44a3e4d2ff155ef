/*
 * Decides feature support from the device parameter: the parameter is lowercased and split on '-',
 * and the last segment is searched for one letter per feature: r for PIR, w for brightness, f for
 * FireSmart and t for the new PTZ track. The subclasses shown refuse some features outright and
 * pass the rest here.
 */
package com.nordaren.core.b;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.utils.log.Logger2;

/**
 * 基本属性判断
 *
 */

public class BaseFeatureChecker implements FeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xmDevice, XmFeatureAction action) {
        // Any action other than the four parsed ones is reported as supported.
        boolean isSupport = false;
        if (action == XmFeatureAction.Feature_PIR) { // 移动侦测
            try {
                String split[] = xmDevice.getmDevPara().toLowerCase().split("-");
                // A parameter without '-' yields one segment, so the feature is unsupported. For
                // example, "x1-rw" gives the last segment "rw", so PIR is supported and FireSmart
                // is not.
                if (split.length > 1)
                    isSupport = split[split.length - 1].contains("r");
            } catch (Exception e) {
                isSupport = false;
            }
        } else if (action == XmFeatureAction.Feature_brightness) {
            String checkType = xmDevice.getmDevPara();

            Logger2.debug("AAAAAEEEEE", "param:" + checkType+",getmDevType:"+xmDevice.getmDevType());

            // Without a '-', brightness depends only on the device type: type 0 supports it and
            // every other type does not.
            if (!checkType.contains("-")) {
                if (xmDevice.getmDevType() == 0) {
                    isSupport = true;
                }
                return isSupport;
            }
            try {
                String split[] = xmDevice.getmDevPara().toLowerCase().split("-");
                if (split.length > 1) {
                    isSupport = split[split.length - 1].contains("w");
                    return isSupport;
                }
            } catch (Exception e) {
                return false;
            }
            // a parameter without a suffix segment falls back to the default result
            isSupport = true;
            Logger2.debug("AAAAAEEEEE", "true");
        } else if (action == XmFeatureAction.Feature_FireSmart) {
            Logger2.debug("AAAAA", "XmFeatureAction.Feature_FireSmart:" + xmDevice.getmDevPara().toLowerCase());

            try {
                String split[] = xmDevice.getmDevPara().toLowerCase().split("-");
                if (split.length > 1)
                    isSupport = split[split.length - 1].contains("f");
            } catch (Exception e) {
                isSupport = false;
            }
        } else if (action == XmFeatureAction.Feature_PTZTrack_new) {
            Logger2.debug("AAAAAEEEEE", "XmFeatureAction.Feature_PTZTrack_new:" + xmDevice.getmDevPara().toLowerCase());

            try {
                String split[] = xmDevice.getmDevPara().toLowerCase().split("-");
                if (split.length > 1)
                    isSupport = split[split.length - 1].contains("t");

            } catch (Exception e) {
                isSupport = false;
            }
        } else {
            isSupport = true;
            Logger2.debug("AAAAAEEEEE", "true");
        }
        return isSupport;
    }
}
