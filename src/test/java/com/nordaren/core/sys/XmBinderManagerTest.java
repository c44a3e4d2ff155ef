/*
 * Checks how the binder manager reports LAN binding of cameras that are already bound, one to
 * StandIn's demo name and one to the test's own account. Reports from the bind listener are queued
 * as short strings and polled one at a time with a 10 second limit, and exitAllWork between the
 * two runs ends the first work before the second begins.
 */
package com.nordaren.core.sys;

import static org.junit.Assert.assertEquals;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.stub.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XmBinderManagerTest {
    /**
     * The shared singleton, kept so tearDown can clean it up; it stays null if the test never
     * reached setUp.
     */
    private IXmSystem sys;

    @After
    public void tearDown() {
        if (sys != null) {
            // Clears the listener, stops binding work and logs out, since the singleton carries
            // this state into later tests.
            sys.xmGetBinderManager().setOnBindListener(null);
            sys.xmGetBinderManager().exitAllWork();
            if (sys.xmGetCurAccount() != null) sys.xmLogout();
        }
    }

    /** Wired binding reports a camera already bound to another account or to this one, without binding it. */
    @Test
    public void lanWorkReportsWhoTheCameraIsBoundTo() throws Exception {
        sys = SdkTestSupport.setUp();
        StandIn.get().bindTo(StandIn.DEMO_NAME, "C0A80116A002");
        String me = SdkTestSupport.newName();
        SdkTestSupport.register(sys, me, "secret1");
        StandIn.get().bindTo(SdkTestSupport.encoded(me), "C0A80115A001");
        SdkTestSupport.login(sys, me, "secret1");

        // A blocking queue because the listener may run on another thread; poll returns null on
        // timeout, which fails the assertEquals.
        final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        IXmBinderManager binder = sys.xmGetBinderManager();
        binder.setOnBindListener(new OnXmBindListener() {
            @Override
            public void addedBySelf(String uuid, String user) {
                reports.add("self " + uuid);
            }

            @Override
            public void addedByOther(String uuid, String user) {
                reports.add("other " + uuid);
            }

            @Override
            public void onDevConnectMgrErr(String uuid) {
            }

            @Override
            public void addErr(String uuid, XmErrInfo info) {
                reports.add("err " + uuid + " " + info.errCode);
            }

            @Override
            public void addedSuccess(XmDevice device) {
                reports.add("added " + device.getmUuid());
            }
        });
        binder.beginLanWork(RuntimeEnvironment.getApplication(), "C0A80116A002", "192.168.1.22");
        // A camera bound to the demo account must report addedByOther, not addedSuccess.
        assertEquals("other C0A80116A002", reports.poll(10, TimeUnit.SECONDS));
        binder.exitAllWork();
        binder.beginLanWork(RuntimeEnvironment.getApplication(), "C0A80115A001", "192.168.1.21");
        // The camera already bound to this account must report addedBySelf.
        assertEquals("self C0A80115A001", reports.poll(10, TimeUnit.SECONDS));
    }
}
