/*
 * Three panorama sizes; XmPTZPlayController takes 15, 30 or 45 steps for Small, Mid and Large.
 */
package com.nordaren.core.model;

public enum XmPtzMode {
    SmallPtz, MidPtz, LargePtz
}
