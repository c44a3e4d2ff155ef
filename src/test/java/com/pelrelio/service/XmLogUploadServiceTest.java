/*
 * Tracks a login with LoginTracker around AppSdk.login and checks that the stored log rows build
 * into JSON containing the tracked username. It then starts XmLogUploadService once and expects it
 * to stop itself after building JSON of the same length. That length is read from the "log upload
 * json length:" message logged under tag PwLog.
 */
package com.pelrelio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.pelrelio.AppSdk;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.upload.UploadJsonBuilder;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XmLogUploadServiceTest {
    @Test
    public void aTrackedLoginIsStoredAndGoesIntoTheUploadJson() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.init(app);
        // startTimeout comes before the login and finishAction after it, with the user id of the
        // account that was just logged in.
        LoginTracker.startTimeout(ActionType.Login, new LogParam("username", "tracked@example.com"));
        AppSdk.login();
        LoginTracker.finishAction(ActionType.Login, false,
                new LogParam("userid", DeviceManager.getInstance().xmGetCurAccount().getmUserId() + ""));
        DeviceManager.getInstance().xmLogout();

        String json;
        // Try-with-resources closes the cursor before the service reads the same log table.
        try (Cursor cursor = DaoProvider.getLogDao(app).queryAllLogs()) {
            json = UploadJsonBuilder.buildUploadJson(cursor, app);
        }
        assertTrue(json, json.contains("tracked@example.com"));

        final XmLogUploadService[] service = new XmLogUploadService[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> service[0] = Robolectric.buildService(XmLogUploadService.class).create().startCommand(0, 1).get());
        // Polls every 20 ms for up to 10 s; the assertion after the loop fails if the deadline
        // passed first.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service[0]).isStoppedBySelf() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        String built = null;
        // Keeps the last matching message, so a later upload log replaces an earlier one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PwLog")) {
            if (item.msg.startsWith("log upload json length:")) built = item.msg;
        }
        // Equal lengths show the service built its JSON from the same rows as the test.
        assertEquals("log upload json length:" + json.length(), built);
    }
}
