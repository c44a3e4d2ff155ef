/*
 * Checks under Robolectric that FeatureCheckerFactory picks a checker class by device type. It
 * also checks that FeatureChecker.check combines that type's vetoes with the capabilities given by
 * the suffix of the device parameter. Devices are built with only type and parameter set.
 */
package com.nordaren.core.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureCheckerFactoryTest {
    private final com.nordaren.core.feature.FeatureChecker checker = new com.nordaren.core.feature.FeatureChecker();

    private static XmDevice device(int type, String para) {
        XmDevice device = new XmDevice();
        device.setmDevType(type);
        device.setmDevPara(para);
        return device;
    }

    /**
     * Every device here carries the same suffixed parameter, so the results below differ only by
     * type.
     */
    private boolean supports(int type, XmFeatureAction action) {
        return checker.check(device(type, "model-rwt"), action);
    }

    @Test
    public void factoryPicksTheCheckerOfTheDeviceType() {
        // A null device gets no checker, types 0 to 3 get their own classes, and -1 gets the
        // default one.
        assertNull(FeatureCheckerFactory.getChecker(null));
        assertTrue(FeatureCheckerFactory.getChecker(device(0, "m")) instanceof StandardFeatureChecker);
        assertTrue(FeatureCheckerFactory.getChecker(device(1, "m")) instanceof Type1FeatureChecker);
        assertTrue(FeatureCheckerFactory.getChecker(device(2, "m")) instanceof SidelookFeatureChecker);
        assertTrue(FeatureCheckerFactory.getChecker(device(3, "m")) instanceof Type3FeatureChecker);
        assertTrue(FeatureCheckerFactory.getChecker(device(-1, "m")) instanceof DefaultFeatureChecker);
        assertFalse(checker.check(null, XmFeatureAction.Feature_PIR));
        // check is false for a null device, and for type 7 even with a suffix that grants PIR on
        // type 1.
        assertFalse(checker.check(device(7, "model-r"), XmFeatureAction.Feature_PIR));
    }

    @Test
    public void eachCheckerVetoesItsFeatures() {
        // Each type is expected to deny some features and allow others; for example, type 0 denies
        // PTZ tracking, which type 1 allows, and type 1 denies the lookup view, which type 0
        // allows.
        assertFalse(supports(0, XmFeatureAction.Feature_PTZTrack));
        assertTrue(supports(0, XmFeatureAction.Feature_perspectLookup));

        assertTrue(supports(1, XmFeatureAction.Feature_PTZTrack));
        assertFalse(supports(1, XmFeatureAction.Feature_perspectLookup));
        assertFalse(supports(1, XmFeatureAction.Feature_perspectSidelook));

        assertFalse(supports(2, XmFeatureAction.Feature_perspectSidelook));
        assertTrue(supports(2, XmFeatureAction.Feature_PTZGuard));

        assertFalse(supports(3, XmFeatureAction.Feature_perspectOverlooking));
        assertFalse(supports(3, XmFeatureAction.Feature_360union));
        assertTrue(supports(3, XmFeatureAction.Feature_perspectSidelook));

        assertFalse(supports(-1, XmFeatureAction.Feature_calibrate));
        assertTrue(supports(-1, XmFeatureAction.Feature_perspectOverlooking));
    }

    @Test
    public void suffixCapabilitiesPassThroughEveryChecker() {
        // With the type fixed at 1, the r suffix grants PIR and w does not. A bare model is
        // allowed brightness on type 0 but not on type 2.
        assertTrue(checker.check(device(1, "model-r"), XmFeatureAction.Feature_PIR));
        assertFalse(checker.check(device(1, "model-w"), XmFeatureAction.Feature_PIR));
        assertFalse(checker.check(device(3, "model"), XmFeatureAction.Feature_FireSmart));
        assertTrue(checker.check(device(0, "model"), XmFeatureAction.Feature_brightness));
        assertFalse(checker.check(device(2, "model"), XmFeatureAction.Feature_brightness));
    }
}
