/*
 * Decides whether a firmware version string counts as supported for a given sdk value. For sdk 0,
 * 1 and 2 it looks for listed years inside the string. For sdk 3 to 6 it takes the last
 * "_"-separated segment, converts it to a number with parseVersionCode and compares it with a
 * fixed baseline. An empty string, a negative sdk or an sdk of 7 or more gives false.
 */
package com.nordaren.core.settings;

import android.util.Log;

import com.nordaren.utils.StringUtil;
import com.nordaren.utils.log.Logger2;

public class FirmwareVersionChecker {
    /**
     * All three arrays hold the same years, but each sdk branch reads only its own array, so
     * editing one changes only that sdk.
     */
    public static final String[] legacyVersions = {"2014", "2015", "2016","2017"};
    public static final String[] typeOneVersions = {"2014", "2015", "2016","2017"};
    public static final String[] typeTwoVersions = {"2014", "2015", "2016","2017"};

    // string format: V3.05.70
    private static int parseVersionCode(String origin) {
        // Builds major*10000 + minor*100 + revision after stripping the leading character.
        // "V3.05.70" gives 3*10000 + 5*100 + 70 = 30570. Ordering holds only while minor and
        // revision stay below 100. Fewer than three dot parts, or non-numeric parts, throw.
        String[] firmwareSplice = origin.split("\\.");
        int reversion = Integer.valueOf(firmwareSplice[2]);
        int version = Integer.valueOf(firmwareSplice[1]);
        int versionCode = Integer.valueOf(firmwareSplice[0].substring(1)) * 10000;
        versionCode += version * 100 + reversion;
        return versionCode;
    }

    public static boolean isFirmwareSupported(int sdk, String firmwareVersion) {
        boolean ommit = false;
        if (StringUtil.isNotEmpty(firmwareVersion)) {
            if (sdk == 1) {
                ommit = matchesAnyVersion(firmwareVersion, typeOneVersions);
            } else if (sdk == 0) {
                ommit = matchesAnyVersion(firmwareVersion, legacyVersions);
            } else if (sdk == 2) {
                // For sdk 2, a string containing both "V3.02.80" and "2017" is rejected before the
                // list is checked.
                if (firmwareVersion.contains("V3.02.80") && firmwareVersion.contains("2017"))
                    ommit = false;
                else
                    ommit = matchesAnyVersion(firmwareVersion, typeTwoVersions);
            } else if (sdk >= 3) {
                String version = null;
                // Sets the baseline for each sdk. sdk 4 and 6 preset ommit to true, which
                // compareFirmware takes as ">=". sdk 3 and 5 leave it false, meaning strictly
                // greater. So sdk 3 with V3.05.70 gives 30570 > 30570, which is false, while sdk 6
                // with V3.07.10 gives 30710 >= 30710, which is true.
                switch (sdk) {
                    case 3:
                        version = "V3.05.70";
                        break;
                    case 4:
                        version = "V3.08.10";
                        ommit = true;
                        break;
                    case 5:
                        version = "V3.06.70";
                        break;
                    case 6:
                        version = "V3.07.10";
                        ommit = true;
                        break;
                    // sdk 7 or more returns false at once, without any comparison.
                    default:
                        return ommit;
                }
                ommit = compareFirmware(firmwareVersion, version, ommit);
            }
        }
        return ommit;
    }

    /**
     * @param version    固件版本
     * @param baseLine   基线版本（从version中取出的的version比较）
     * @param compareFlag     比较标记，true为大于等于，false为大于
     * @return 是否符合基线
     */
    private static boolean compareFirmware(String version, String baseLine,
                                           boolean compareFlag) {
        boolean ommit = false;
        // Needs at least three "_" segments, with a "V" in the last one. For example,
        // "A_B_V3.06.80" under sdk 5 gives 30680 > 30670, so it is supported. Fewer segments give
        // false.
        String[] firmwareSplice = version.split("_");
        if (firmwareSplice.length > 2 && firmwareSplice[firmwareSplice.length -1].contains("V")) {
            // parseVersionCode runs here for the log before the comparison, so a malformed last
            // segment throws at this point.
            Log.e("xmVersionCheckUtil", "compareFirmwareVersion: version:" + parseVersionCode(firmwareSplice[firmwareSplice.length -1]) + " minVersion:" + parseVersionCode(baseLine));
            if (compareFlag) {
                if (parseVersionCode(firmwareSplice[firmwareSplice.length -1]) >= parseVersionCode(baseLine)) {
                    ommit = true;
                }
            } else {
                if (parseVersionCode(firmwareSplice[firmwareSplice.length -1]) > parseVersionCode(baseLine)) {
                    ommit = true;
                }
            }
        }
        return ommit;
    }

    /**
     * Returns true when the list is null or empty, or when the version contains "V3.02.70".
     * Otherwise a listed year must appear and "_V" must not. So "x_2016_V3.01" is false, while
     * "x2016" is true.
     */
    private static boolean matchesAnyVersion(String version, String[] supportedVersions) {
        Logger2.log("AAAAAEEEEE", "XmVersionCheckUtil version:" + version);
        if (supportedVersions == null || supportedVersions.length == 0 || version.contains("V3.02.70"))
            return true;

        for (String value : supportedVersions) {
            if (version.contains(value) && !version.contains("_V")) {
                return true;
            }
        }

        return false;
    }
}
