/*
 * Names fourteen constants, ALL first, with no fields or behaviour beyond the enum's own.
 */
package com.nordaren.core.model;

public enum XmInfoCacheState {
    ALL, AlarmSwitch, CloudOrder, Encryption, ExtraSwitchs, InstallState, Language, LedBright, MotionParam, TfCardInfo,
    Timezone, VolumSwitchs, VolumValues, WifiInfo
}
