/*
 * Starts XmPersistentMsgDealService with a DbXmAlarm in the ActionData extra. It checks that the
 * alarm is stored once in the alarm DAO and once in the new-alarm DAO, and announced once on
 * com.xm.NewAlarmAction. The receiver is registered in the same main-thread block that starts the
 * service, so it is in place before the service can announce.
 */
package com.pelrelio.service;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.model.DbXmAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmPersistentMsgDealServiceTest {
    @Test
    public void anAlarmMessageIsStoredAsAlarmAndUnreadMarkerAndAnnounced() {
        final Context app = RuntimeEnvironment.getApplication();
        final List<DbXmAlarm> announced = new ArrayList<>();
        // The DAO queries pass 51 and 12 with the range 6000 to 8000, which encloses both 7000 and
        // 7010. The announced alarm must report type 40 and camera 12.
        final DbXmAlarm alarm = new DbXmAlarm(51, 12, 40, 900, "/cap/12.jpg", 7000, 7010);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        announced.add((DbXmAlarm) intent.getSerializableExtra("ActionData"));
                    }
                }, new IntentFilter("com.xm.NewAlarmAction"), Context.RECEIVER_NOT_EXPORTED);
                Intent message = new Intent(app, XmPersistentMsgDealService.class).putExtra("ActionData", alarm);
                Robolectric.buildService(XmPersistentMsgDealService.class, message).create().startCommand(0, 1);
            }
        });
        // Flushes the main looper so the broadcast is delivered before the assertions.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();

        // Exactly one row in each table, so a single message is not stored twice.
        assertEquals(1, DaoProvider.getAlarmDao(app).queryCountByCameraIdAndTime(51, 12, 6000, 8000));
        assertEquals(1, DaoProvider.getNewAlarmDao(app).queryAllCountByCameraIdAndTime(51, 12, 6000, 8000));
        assertEquals(1, announced.size());
        assertEquals(40, announced.get(0).getAlarmType());
        assertEquals(12, announced.get(0).getCameraId());
    }
}
