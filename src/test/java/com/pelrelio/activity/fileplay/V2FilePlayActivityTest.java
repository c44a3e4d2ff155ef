/*
 * Checks that V2FilePlayActivity, built while a demo account is logged in, has its annotated
 * fields bound to the views of the same ids and has put exactly one child into file_playcontainer.
 * Any account left over from an earlier test is logged out first, so the demo login always starts
 * from no account.
 */
package com.pelrelio.activity.fileplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class V2FilePlayActivityTest {
    @Test
    public void annotatedLayoutAndViewsAreInjected() throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        IXmSystem sys = DeviceManager.getInstance();
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
        final CountDownLatch loggedIn = new CountDownLatch(1);
        // onErr is empty, so a failed demo login surfaces only as the timed-out await asserted
        // below.
        sys.xmLoginDemo(new OnXmListener<XmAccount>() {
            @Override
            public void onSuc(XmAccount account) {
                loggedIn.countDown();
            }

            @Override
            public void onErr(XmErrInfo info) {
            }
        });
        assertEquals(true, loggedIn.await(10, TimeUnit.SECONDS));

        final V2FilePlayActivity[] activity = new V2FilePlayActivity[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                // setup() drives the activity through create, start and resume; runOnMainSync
                // keeps that on the main thread and waits for it.
                activity[0] = Robolectric.buildActivity(V2FilePlayActivity.class).setup().get();
            }
        });
        V2FilePlayActivity a = activity[0];
        assertNotNull(a.startButton);
        // assertSame demands that the field holds the very view found in the layout, not just an
        // equal one.
        assertSame(a.findViewById(R.id.start), a.startButton);
        assertSame(a.findViewById(R.id.resume), a.resumeButton);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.file_playcontainer)).getChildCount());
        sys.xmLogout();
    }
}
