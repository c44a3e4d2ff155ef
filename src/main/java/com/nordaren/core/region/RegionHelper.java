/*
 * Keeps one shared instance, created eagerly when the class loads, that reads the country of the
 * default locale, and a static helper that returns the device type name unchanged whatever
 * regionCode is given.
 */
package com.nordaren.core.region;

import java.util.Locale;

public class RegionHelper {
    private static final RegionHelper instance = new RegionHelper();

    public static RegionHelper getInstance() {
        return instance;
    }

    /**
     * Reads the default locale on every call, so a locale change is seen by the next call.
     */
    public String getRegionCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Device types are sold under the same name in every region.
     */
    public static String convertRegion(String regionCode, String deviceType) {
        return deviceType;
    }
}
