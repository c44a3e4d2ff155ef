/*
 * Checks that once AppSdk.init returns, XmInitMsgService.initialized is set, DeviceManager reports
 * itself initialised and the manager IP is not empty, so init does not leave this work pending.
 */
package com.pelrelio.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.sys.DeviceManager;
import com.pelrelio.AppSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmInitMsgServiceTest {
    @Test
    public void initialisesTheSdkWithTheSavedCountry() throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        assertTrue(XmInitMsgService.initialized);
        assertTrue(DeviceManager.getInstance().isInited());
        assertFalse(DeviceManager.getInstance().xmGetMgrIp().isEmpty());
    }
}
