/*
 * Checks that LanDeviceMonitor keeps a LAN camera in the device DAO. addDevice writes the row and
 * setDeviceName updates it. A second monitor reloads the camera with its stored name and IP, and
 * removeDevice deletes both the row and the in-memory item. Every lookup uses owner type 3 and the
 * UUID set on the device.
 */
package com.pelrelio.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.model.CameraItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LanDeviceMonitorTest {
    private static final String UUID = "C0A801FFA0FF";

    @Test
    public void lanCamerasAreKeptInTheDatabaseAcrossMonitors() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.init(app);
        // Logging out and resetting StandIn clear account state left in the shared application by
        // earlier tests.
        if (DeviceManager.getInstance().xmGetCurAccount() != null) DeviceManager.getInstance().xmLogout();
        StandIn.get().reset();
        final IDeviceDao dao = DaoProvider.getDeviceDao(app);
        XmDevice dev = new XmDevice();
        dev.setmCameraId(4242);
        dev.setmUuid(UUID);
        // Owner type 3 and the UUID form the key of every DAO query below, so changing either here
        // means changing those queries too.
        dev.setmOwnerType(3);
        dev.setmName("Cellar");
        dev.setmIpcIp("10.0.0.9");
        dev.setmIpcGateWay("10.0.0.1");
        dev.setmIpcSubMask("255.255.255.0");
        dev.setmIpcTcpPort(80);

        LanDeviceMonitor monitor = new LanDeviceMonitor(app);
        monitor.addDevice(dev);
        assertEquals("10.0.0.9", dao.queryByOwnerTypeAndUuid(3, UUID).getIpcIp());
        monitor.setDeviceName(4242, "Shed");
        assertEquals("Shed", dao.queryByOwnerTypeAndUuid(3, UUID).getName());
        // The first monitor is destroyed before the second is built, so what the second one
        // reports has to come from the stored row.
        monitor.onDestroy();

        final LanDeviceMonitor again = new LanDeviceMonitor(app);
        try {
            CameraItem kept = again.getDeviceByCameraId(4242);
            assertEquals("Shed", kept.getDevice().getmName());
            // The reloaded camera is offline even though it was added earlier, so online state is
            // not restored from the database.
            assertFalse(kept.isOnline());
            assertEquals("10.0.0.9", kept.getDevice().getmIpcIp());

            again.removeDevice(4242);
            assertNull(dao.queryByOwnerTypeAndUuid(3, UUID));
            assertNull(again.getDeviceByCameraId(4242));
        } finally {
            again.onDestroy();
        }
    }
}
