/*
 * Feature identifiers that device checkers decide on; type-1 checkers reject the three perspect
 * entries.
 */
package com.nordaren.core.model;

public enum XmFeatureAction {
    Feature_PIR, Feature_brightness, Feature_FireSmart, Feature_PTZTrack, Feature_PTZTrack_new, Feature_PTZGuard,
    Feature_360union, Feature_calibrate, Feature_perspectLookup, Feature_perspectOverlooking, Feature_perspectSidelook
}
