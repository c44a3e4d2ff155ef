/*
 * Exercises the DeviceManager singleton end to end against StandIn and ConfigServer: init,
 * registration with verify codes, login and logout, the cached device list, sharing and deletion,
 * LAN search, request refusal and LAN binding. Each test starts from SdkTestSupport.setUp, which
 * logs out any leftover account and resets StandIn, so a test registers its own fresh account with
 * newName and register before logging in. Answers arrive on listener callbacks, so every call
 * hands in a Result and blocks on get or error, while state that changes later is polled with
 * waitFor. Listeners added to the shared singleton are removed in finally blocks so they cannot
 * reach later tests.
 */
package com.nordaren.core.sys;

import static com.nordaren.core.sys.SdkTestSupport.encoded;
import static com.nordaren.core.sys.SdkTestSupport.login;
import static com.nordaren.core.sys.SdkTestSupport.newName;
import static com.nordaren.core.sys.SdkTestSupport.register;
import static com.nordaren.core.sys.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.exception.AccountLoggedInException;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceVersion;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.sys.SdkTestSupport.Result;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCheckVerifyCodeListener;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.stub.ConfigServer;
import com.nordaren.stub.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String PSW = "secret1";
    /**
     * The shared singleton from SdkTestSupport.setUp, reset for each test but initialised only
     * once per JVM.
     */
    private IXmSystem sys;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.setUp();
    }

    @Test
    public void initFetchesConfigAndReportsInited() throws Exception {
        assertTrue(sys.isInited());
        assertEquals(StandIn.SERVER_CODE, sys.xmGetServerCode());
        // The manager address must equal what ConfigServer.start returns, the same call setUp
        // makes.
        assertEquals(ConfigServer.start(), sys.xmGetMgrIp());
        // Polled rather than asserted at once because the event is counted by a listener; the
        // counter spans the JVM, so the inited event from whichever test initialised first also
        // satisfies it.
        waitFor(() -> SdkTestSupport.initedEvents.get() > 0);
        // A repeated xmInit on an already initialised system must still answer with success, or
        // again.get throws.
        Result<Void> again = new Result<>();
        sys.xmInit(RuntimeEnvironment.getApplication(), SdkTestSupport.COUNTRY, again);
        again.get();
    }

    @Test
    public void registeredAccountLogsInAndListsItsCameras() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        // bindTo takes the encoded account name and returns the camera id that the listed device
        // must carry.
        int cameraId = StandIn.get().bindTo(encoded(name), "C0A80115A001");

        XmAccount account = login(sys, name, PSW);
        assertEquals(name, account.getmUsername());
        Result<List<XmDevice>> list = new Result<>();
        sys.xmGetDeviceList(list);
        List<XmDevice> devices = list.get();
        // Exactly one device, because only the camera bound above belongs to this fresh account.
        assertEquals(1, devices.size());
        assertEquals(cameraId, devices.get(0).getmCameraId());
        assertEquals(sys.xmGetServerCode(), devices.get(0).getmServerCode());
    }

    @Test
    public void verifyCodeIsCheckedBeforeRegistering() throws Exception {
        String name = newName();
        // A concurrent set because the time-limit listener may fire on another thread; each entry
        // is the account and the remaining count joined by a space.
        Set<String> ticks = ConcurrentHashMap.newKeySet();
        sys.xmGetAccountManager().setOnVerifyCodeTimeLimitListener((account, left) -> ticks.add(account + " " + left));
        Result<Void> code = new Result<>();
        sys.xmGetAccountManager().xmGetVerifycode(name, code);
        code.get();
        // The countdown for this name must reach 88, which shows the limit listener ticks after a
        // code is requested.
        waitFor(() -> ticks.contains(name + " 88"));
        Result<Void> noName = new Result<>();
        // An empty account name must fail with code 14000 while the earlier countdown keeps
        // running, which the wait for 86 then checks.
        sys.xmGetAccountManager().xmGetVerifycode("", noName);
        assertEquals(14000, noName.error().errCode);
        waitFor(() -> ticks.contains(name + " 86"));
        // The code StandIn issued for this account, looked up by the encoded name as register
        // does.
        String sent = StandIn.get().verifyCodeOf(encoded(name));
        CountDownLatch wrong = new CountDownLatch(1);
        // Picks a code that surely differs from the sent one: if sent is 000000 the test uses
        // 111111, otherwise 000000; only onCodeNotCorrect releases the latch, so any other outcome
        // times out after 10 seconds.
        sys.xmGetAccountManager().xmCheckVerifyCode(name, sent.equals("000000") ? "111111" : "000000", new OnCheckVerifyCodeListener() {
            public void onSuc() {
            }

            public void onErr(XmErrInfo info) {
            }

            public void onCodeNotExist() {
            }

            public void onCodeNotCorrect() {
                wrong.countDown();
            }
        });
        assertTrue(wrong.await(10, TimeUnit.SECONDS));
        Result<Void> reg = new Result<>();
        // The same wrong code must make registration fail, since error throws on success, and the
        // account must then not exist.
        sys.xmGetAccountManager().xmRegisterAccount(name, sent.equals("000000") ? "111111" : "000000", PSW, reg);
        reg.error();
        Result<Boolean> exists = new Result<>();
        sys.xmGetAccountManager().xmCheckAccountExist(name, exists);
        assertFalse(exists.get());
    }

    @Test
    public void wrongPasswordAndUnknownAccountGiveTheCodesLoginMaps() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        // A wrong password for a registered account is expected to answer 104 and an unknown fresh
        // name 102, and neither leaves a current account.
        assertEquals(104, SdkTestSupport.loginAttempt(sys, name, "nope").error().errCode);
        assertEquals(102, SdkTestSupport.loginAttempt(sys, newName(), PSW).error().errCode);
        assertNull(sys.xmGetCurAccount());
    }

    @Test
    public void loginWithAnotherAccountWhileLoggedInIsRefused() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        login(sys, name, PSW);
        try {
            // The refusal is thrown synchronously by xmLogin instead of being reported to the
            // listener, so reaching fail means no exception came.
            sys.xmLogin(newName(), PSW, new Result<>());
            fail();
        } catch (AccountLoggedInException expected) {
        }
    }

    @Test
    public void demoLoginListsTheDemoCameras() throws Exception {
        Result<XmAccount> r = new Result<>();
        sys.xmLoginDemo(r);
        // Demo login needs no registration, and the demo account lists exactly two devices.
        assertTrue(r.get().isDemo());
        Result<List<XmDevice>> list = new Result<>();
        sys.xmGetDeviceList(list);
        assertEquals(2, list.get().size());
    }

    @Test
    public void logoutIsReportedByEvent() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        login(sys, name, PSW);
        AtomicReference<String> who = new AtomicReference<>();
        XmSysEvent.OnLogoutedListener l = new XmSysEvent.OnLogoutedListener() {
            @Override
            public void onLogouted(String user, String reason) {
                // Only logouts of this test's user count, so events for other accounts cannot
                // satisfy the wait.
                if (name.equals(user)) {
                    who.set(user);
                }
            }
        };
        sys.xmGetSysEventDistributor().registerOnLogoutedListener(l);
        try {
            assertTrue(sys.xmLogout());
            waitFor(() -> who.get() != null);
            assertEquals(name, who.get());
            assertNull(sys.xmGetCurAccount());
        } finally {
            // Unregistered in finally because the distributor belongs to the shared singleton and
            // would keep the listener for later tests.
            sys.xmGetSysEventDistributor().unregisterOnLogoutedListener(l);
        }
    }

    @Test
    public void renameShareAndDeleteUpdateTheCachedList() throws Exception {
        String friend = newName();
        register(sys, friend, PSW);
        String name = newName();
        register(sys, name, PSW);
        int id = StandIn.get().bindTo(encoded(name), "C0A80116A002");
        login(sys, name, PSW);
        // The answer is ignored: the call only fills the cache that xmFindDevice reads, which is
        // then polled.
        sys.xmGetDeviceList(new Result<>());
        waitFor(() -> sys.xmFindDevice(id) != null);

        Result<Void> rename = new Result<>();
        sys.xmGetInfoManager(id).xmModifyDeviceName("Porch", rename);
        rename.get();
        // Rename success alone is not enough; the cached device must also carry the new name.
        waitFor(() -> "Porch".equals(sys.xmFindDevice(id).getmName()));

        Result<Integer> share = new Result<>();
        // Sharing with the registered friend must answer a non-null value, and the friend then
        // comes first in the shared-user list.
        sys.xmShareDevice(id, "C0A80116A002", friend, share);
        assertNotNull(share.get());
        Result<List<XmSharedUserInfo>> users = new Result<>();
        sys.xmGetDeviceSharedUsers(id, users);
        assertEquals(friend, users.get().get(0).getUsername());
        Result<Integer> self = new Result<>();
        // Sharing the camera with its own owner is expected to fail with code 416.
        sys.xmShareDevice(id, "C0A80116A002", name, self);
        assertEquals(416, self.error().errCode);

        Result<Void> delete = new Result<>();
        sys.xmDeleteDevice(id, "C0A80116A002", delete);
        delete.get();
        // Each poll issues a fresh list request and blocks on it, until the deleted camera is gone
        // from the answer.
        waitFor(() -> {
            Result<List<XmDevice>> left = new Result<>();
            sys.xmGetDeviceList(left);
            return left.get().isEmpty();
        });
    }

    @Test
    public void lanSearchFindsTheSeededCamerasOnline() throws Exception {
        Set<String> found = ConcurrentHashMap.newKeySet();
        IXmOnLanSearchDevListener l = new IXmOnLanSearchDevListener() {
            @Override
            public void onSearchedLanDev(XmDevice device) {
                found.add(device.getmUuid());
            }
        };
        sys.xmGetExtraBinderManager().xmAddLanSearchListener(l);
        try {
            Result<Void> r = new Result<>();
            sys.xmGetExtraBinderManager().xmBeginSearchDevInLan(RuntimeEnvironment.getApplication(), r);
            r.get();
            // Waits for exactly two uuids; found is a set, so repeated reports of one camera count
            // once.
            waitFor(() -> found.size() == 2);
            assertTrue(found.contains("C0A80115A001") && found.contains("C0A80116A002"));
        } finally {
            // The search is ended and the listener removed even after a failure, so later tests
            // see no search running.
            sys.xmGetExtraBinderManager().xmEndSearchDev(new Result<>());
            sys.xmGetExtraBinderManager().xmRemoveLanSearchListener(l);
        }
    }

    @Test
    public void secondRequestWhileOneRunsIsRefused() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        int id = StandIn.get().bindTo(encoded(name), "C0A80115A001");
        login(sys, name, PSW);
        Result<XmDeviceVersion> first = new Result<>();
        Result<XmDeviceVersion> second = new Result<>();
        // Both requests are issued while the test holds StandIn's monitor, so any StandIn code
        // needing that monitor waits until the block ends; the second, sent while the first is
        // pending, must be refused with 500001 and the first must still succeed.
        synchronized (StandIn.get()) {
            sys.xmGetDeviceVersion(id, first);
            sys.xmGetDeviceVersion(id, second);
        }
        assertEquals(500001, second.error().errCode);
        assertNotNull(first.get());
    }

    @Test
    public void aLanCameraIsBoundToTheAccount() throws Exception {
        String name = newName();
        register(sys, name, PSW);
        login(sys, name, PSW);
        AtomicReference<XmDevice> added = new AtomicReference<>();
        sys.xmGetBinderManager().setOnBindListener(new OnXmBindListener() {
            public void addedBySelf(String uuid, String user) { }
            public void addedByOther(String uuid, String user) { }
            public void onDevConnectMgrErr(String uuid) { }
            public void addErr(String uuid, XmErrInfo info) { }
            public void addedSuccess(XmDevice device) {
                // compareAndSet keeps the first reported device, so later reports cannot change
                // what is asserted.
                added.compareAndSet(null, device);
            }
        });
        try {
            // The account has no camera yet, so binding this uuid at the given address must end in
            // addedSuccess.
            sys.xmGetBinderManager().beginLanWork(RuntimeEnvironment.getApplication(), "C0A80115A001", "192.168.1.21");
            waitFor(() -> added.get() != null);
            assertEquals("C0A80115A001", added.get().getmUuid());
            // The bound camera must also appear in the cached device list, found by its camera id.
            waitFor(() -> sys.xmFindDevice(added.get().getmCameraId()) != null);
        } finally {
            // Stops the binding work on the shared binder manager even if an assertion failed.
            sys.xmGetBinderManager().exitAllWork();
        }
    }
}
