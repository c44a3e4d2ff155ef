/*
 * Drives a full account flow against the StandIn-backed DeviceManager: it requests a verify code,
 * registers, binds two cameras, logs in and fetches the device list. It then checks that
 * DeviceMonitor2.toCameraItems builds offline items that already have device DAO rows, and that a
 * live DeviceMonitor2 follows online changes and a rename made through the SDK. Answer turns each
 * callback into a blocking call. The monitor's asynchronous updates are awaited by polling with
 * waitFor.
 */
package com.pelrelio.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.settings.AccountCodec;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.model.CameraItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitor2Test {
    /**
     * Used for both registration and login, so the two calls must keep the same value.
     */
    private static final String PSW = "secret12";

    /**
     * One object can serve calls with or without a result because it implements both listener
     * interfaces; the latch of one lets get return after the first callback of either kind.
     */
    private static final class Answer<T> implements OnXmListener<T>, OnXmSimpleListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile T value;
        volatile XmErrInfo error;

        public void onSuc(T result) {
            value = result;
            done.countDown();
        }

        public void onSuc() {
            done.countDown();
        }

        public void onErr(XmErrInfo info) {
            error = info;
            done.countDown();
        }

        T get() throws InterruptedException {
            // Fails when no callback arrives within 10 s or when onErr stored an error; after the
            // no-result onSuc, value stays null, which is what an Answer<Void> returns.
            if (!done.await(10, TimeUnit.SECONDS) || error != null) {
                throw new AssertionError("no answer: " + error);
            }
            return value;
        }
    }

    /**
     * Polls every 20 ms and throws AssertionError once 10 s pass with the condition still false.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    @Test
    public void buildsItemsFromTheDeviceListAndFollowsOnlineAndRenameEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.init(app);
        IXmSystem sys = DeviceManager.getInstance();
        // Logging out any leftover account and resetting StandIn keeps the device list limited to
        // the two cameras bound below.
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
        StandIn.get().reset();
        // The nanoTime suffix makes the account name new on every run, so registration never meets
        // a name that was already registered.
        String name = "monitor" + System.nanoTime() + "@example.com";
        Answer<Void> code = new Answer<>();
        sys.xmGetAccountManager().xmGetVerifycode(name, code);
        code.get();
        Answer<Void> reg = new Answer<>();
        // The verify code is read back from StandIn under the encoded name, the same key that
        // bindTo uses below.
        sys.xmGetAccountManager().xmRegisterAccount(name, StandIn.get().verifyCodeOf(AccountCodec.encode(name)), PSW, reg);
        reg.get();
        // bindTo returns the camera ids that the monitor lookups below use.
        final int front = StandIn.get().bindTo(AccountCodec.encode(name), "C0A80115A001");
        final int garage = StandIn.get().bindTo(AccountCodec.encode(name), "C0A80117A003");
        Answer<XmAccount> login = new Answer<>();
        sys.xmLogin(name, PSW, login);
        XmAccount account = login.get();
        Answer<List<XmDevice>> list = new Answer<>();
        sys.xmGetDeviceList(list);

        // Both bound cameras must start offline, and each item must already be stored under the
        // user id and camera id.
        List<CameraItem> items = DeviceMonitor2.toCameraItems(app, list.get());
        assertEquals(2, items.size());
        for (CameraItem item : items) {
            assertFalse(item.isOnline());
            assertNotNull(DaoProvider.getDeviceDao(app).queryByKey(account.getmUserId(), item.getDevice().getmCameraId()));
        }

        final DeviceMonitor2 monitor = new DeviceMonitor2(items, app);
        try {
            // After garage goes online and front goes offline, the assertion expects garage at
            // index 0 of getDevices.
            StandIn.get().setOnline(garage, true);
            waitFor(() -> monitor.getDeviceByCameraId(garage).isOnline());
            StandIn.get().setOnline(front, false);
            waitFor(() -> !monitor.getDeviceByCameraId(front).isOnline());
            assertEquals(garage, monitor.getDevices().get(0).getDevice().getmCameraId());

            Answer<Void> rename = new Answer<>();
            // The rename goes through the SDK info manager, not through the monitor, so the
            // monitor must pick it up as an event.
            sys.xmGetInfoManager(front).xmModifyDeviceName("Porch", rename);
            rename.get();
            waitFor(() -> "Porch".equals(monitor.getDeviceByCameraId(front).getDevice().getmName()));
        } finally {
            // Runs in finally so the monitor is torn down even when a wait times out.
            monitor.onDestroy();
        }
    }
}
