/*
 * Follows push handling while the app process looks cached, that is in the background. Login
 * stores the push account in "xg_push_account". A messageType 1 push and a messageType 3 push each
 * post a notification on their own channel, with an id equal to the type. Handing each
 * notification's intent to XgReceiver records which one was tapped and launches the app. After
 * logout the account is cleared and later pushes are refused.
 */
package com.pelrelio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.pelrelio.AppSdk;
import com.pelrelio.xgreceicer.XgReceiver;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    @Test
    public void backgroundPushIsShownOnItsTypesChannelAndTapOpensTheAppUntilLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED marks the app's process as in the background, which is the case this
        // test covers.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        SharedPreferences sp = app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        String name = AppSdk.login();
        // Login stores the push account under the account name asynchronously, so the test waits
        // for it.
        SdkTestSupport.waitFor(() -> name.equals(sp.getString("xg_push_account", "")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(XGPushManager.push(new XGNotifaction("Call", "camera calls", "{\"messageType\":\"1\"}")));
        Notification call = shadowOf(nm).getNotification(1);
        assertEquals("my_channal_1", call.getChannelId());
        assertTrue(XGPushManager.push(new XGNotifaction("Alarm", "motion", "{\"messageType\":\"3\"}")));
        Notification alarm = shadowOf(nm).getNotification(3);
        assertEquals("my_channal_2", alarm.getChannelId());

        // The intent saved in the notification's PendingIntent is what a tap delivers, so passing
        // it to XgReceiver acts as a tap.
        new XgReceiver().onReceive(app, shadowOf(call.contentIntent).getSavedIntent());
        assertEquals("call", app.getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", null));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), launched.getComponent());
        new XgReceiver().onReceive(app, shadowOf(alarm.contentIntent).getSavedIntent());
        // The alarm tap replaces the "call" value stored by the first tap with "xgpush".
        assertEquals("xgpush", app.getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", null));

        DeviceManager.getInstance().xmLogout();
        SdkTestSupport.waitFor(() -> sp.getString("xg_push_account", "").isEmpty());
        // The default is true, so false shows that logout wrote the flag.
        assertFalse(sp.getBoolean("sp_key_alarm_logout", true));
        assertFalse(XGPushManager.push(new XGNotifaction("Alarm", "after logout", "{\"messageType\":\"3\"}")));
        // The refused push posts nothing, so only the call and alarm notifications remain.
        assertEquals(2, shadowOf(nm).size());
    }
}
