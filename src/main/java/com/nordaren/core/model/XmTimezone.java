/*
 * Wraps one int zone type plus a static table of GMT offset labels. The no-arg constructor leaves
 * the type at 0.
 */
package com.nordaren.core.model;

public class XmTimezone {
    private int zoneType;

    /**
     * Holds 33 labels from GMT-12:00 to GMT+13:00, including half- and quarter-hour offsets such
     * as GMT+05:45; GMT+00:00 sits at index 13.
     */
    public static final String[] TimeZoneArrays = {"GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:00", "GMT-08:00",
            "GMT-07:00", "GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00", "GMT-02:00", "GMT-01:00",
            "GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+04:30", "GMT+05:00",
            "GMT+05:30", "GMT+05:45", "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+09:00", "GMT+09:30",
            "GMT+10:00", "GMT+11:00", "GMT+12:00", "GMT+13:00"};

    public XmTimezone() {
    }

    public XmTimezone(int zoneType) {
        this.zoneType = zoneType;
    }

    public int getZoneType() {
        return zoneType;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }
}
