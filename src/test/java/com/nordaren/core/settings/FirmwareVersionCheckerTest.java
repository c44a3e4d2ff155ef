/*
 * Tests two things. VersionPrefs returns "" and false for unset keys and keeps stored values after
 * init. FirmwareVersionChecker.isFirmwareSupported compares the V number of the last "_" part for
 * sdks 3 to 6, and matches other shapes of version string for sdks 0 to 2.
 */
package com.nordaren.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionCheckerTest {

    @Test
    public void versionPrefsKeepValuesAcrossCalls() {
        // init must come before any get or put; unset keys read as "" and false.
        VersionPrefs.init(RuntimeEnvironment.getApplication());
        assertEquals("", VersionPrefs.getString("camera_version_9"));
        assertFalse(VersionPrefs.getBoolean("deletedemoshakeptz"));
        VersionPrefs.putString("camera_version_9", "IPC_2017_V3.05.71");
        VersionPrefs.putBoolean("deletedemoshakeptz", true);
        assertEquals("IPC_2017_V3.05.71", VersionPrefs.getString("camera_version_9"));
        assertTrue(VersionPrefs.getBoolean("deletedemoshakeptz"));
    }

    @Test
    public void baselineSdksCompareTheLastPart() {
        // sdk 3: strictly above V3.05.70; sdk 4: V3.08.10 or above
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(3, "IPC_XM_V3.05.70"));
        // For sdk 3, 3.05.71 is accepted as the first version above 3.05.70. For sdk 4 the limit
        // is inclusive: 3.08.10 passes and 3.08.09 fails.
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(3, "IPC_XM_V3.05.71"));
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(4, "IPC_XM_V3.08.10"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(4, "IPC_XM_V3.08.09"));
        // Three "_" parts, the least the check needs, are enough for sdk 6.
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(6, "A_B_V4.00.00"));
        // fewer than three "_" parts, or no "V" in the last one
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(3, "XM_V9.99.99"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(5, "A_B_9.99.99"));
        // Sdk 7 is refused even with a high version, so it lies outside the compared range; an
        // empty string is refused too.
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(7, "A_B_V9.99.99"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(3, ""));
    }

    @Test
    public void listedSdksMatchYearsWithoutVersionSuffix() {
        // Sdk 0 accepts a 2016 name but not a 2013 one. Sdk 1 refuses a name that has both a year
        // and a V suffix but accepts IPC_V3.02.70. For sdk 2, 3.02.81-2017 passes and 3.02.80-2017
        // fails.
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(0, "IPC2016R1"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(0, "IPC2013R1"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(1, "IPC2016_V3.01.00"));
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(1, "IPC_V3.02.70"));
        assertFalse(FirmwareVersionChecker.isFirmwareSupported(2, "V3.02.80-2017"));
        assertTrue(FirmwareVersionChecker.isFirmwareSupported(2, "V3.02.81-2017"));
    }
}
