/*
 * Checks the alarm side of the main screen. An alarm handed to XmPersistentMsgDealService shows as
 * a row in the alarm tab and raises the badge on the third tab. The alarm beep rings only while
 * sound is on. A call-type alarm plus a "call" push flag brings a call dialog on the next start,
 * and its OK opens live view. newAlarm builds a DbXmAlarm for the logged-in user and runs the
 * service by hand. The beep is read by reflection from SoundPlayer's player map, and the badge
 * from the tab widget's child view.
 */
package com.pelrelio.activity.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.StandIn;
import com.nordaren.utils.SoundPlayer;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.V2AlarmDeviceListActivity;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.service.XmPersistentMsgDealService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class V2MainAlarmTabTest {
    /**
     * Reassigned on restart, so tearDown always closes the newest screen.
     */
    private V2MainActivity main;

    @After
    public void tearDown() throws Exception {
        MainScreen.close(main);
    }

    private void newAlarm(int cameraId, int recordId) throws Exception {
        // Type 1 is the plain alarm these tests use; only the call test passes another type.
        newAlarm(cameraId, recordId, 1);
    }

    private void newAlarm(int cameraId, int recordId, int type) throws Exception {
        int userId = DeviceManager.getInstance().xmGetCurAccount().getmUserId();
        // Starts at the beginning of today plus 60 per recordId. For example, record 1 lands at
        // 00:01:00, which the first test reads back as the row time. It ends 10 later.
        long at = TimeUtils.getTodayRange()[0] + 60 * recordId;
        final Intent intent = new Intent(main, XmPersistentMsgDealService.class);
        intent.putExtra("ActionData", new DbXmAlarm(userId, cameraId, type, recordId, "", at, at + 10));
        // The recordId doubles as the service startId, so each alarm has its own start command.
        MainScreen.onMain(() -> Robolectric.buildService(XmPersistentMsgDealService.class, intent).create().startCommand(0, recordId));
    }

    private String badge() {
        final String[] out = new String[1];
        MainScreen.onMain(() -> {
            TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
            View badge = tabs.getChildTabViewAt(2).findViewById(R.id.tab_item_count);
            // A badge that is not visible reads as "", so "no unread" compares against the empty
            // string.
            out[0] = badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
        });
        return out[0];
    }

    @SuppressWarnings("unchecked")
    private static ShadowMediaPlayer.State beep() throws Exception {
        // players is a static SparseArray keyed by raw resource id, hence get(null) on the field.
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        MediaPlayer mp = ((SparseArray<MediaPlayer>) f.get(null)).get(R.raw.alarmbeep);
        return shadowOf(mp).getState();
    }

    @Test
    public void aNewAlarmShowsInTheOpenAlarmsTabAtItsTime() throws Exception {
        main = MainScreen.open("C0A80115A001");
        int camera = StandIn.get().cameraIdOf("C0A80115A001");
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_device_list).size() == 1);
        IAlarmDao alarms = DaoProvider.getAlarmDao(main);
        // Removes every stored alarm for this camera over all time (0 to Long.MAX_VALUE), so the
        // tab must start empty.
        alarms.remove(alarms.queryByCameraIdAndTime(DeviceManager.getInstance().xmGetCurAccount().getmUserId(), camera, 0,
                Long.MAX_VALUE));
        MainScreen.tab(main, 2);
        // Gives the alarm list 300 ms to load before it is checked for emptiness.
        MainScreen.idle(300);
        assertEquals(0, MainScreen.rows(main, R.id.lv_alarm).size());

        newAlarm(camera, 1);
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_alarm).size() == 1);
        assertEquals("00:01:00", MainScreen.text(MainScreen.rows(main, R.id.lv_alarm).get(0), R.id.tv_alarm_time));
    }

    @Test
    public void aCallTappedInItsNotificationShowsTheCallDialogAtTheNextStartAndViewPlaysTheCamera() throws Exception {
        main = MainScreen.open("C0A80115A001");
        int camera = StandIn.get().cameraIdOf("C0A80115A001");
        // Type 40 is the call alarm this test needs.
        newAlarm(camera, 1, 40);
        // Stores the "call" push flag under xgpush; the restart below must read it at start and
        // show the call dialog.
        main.getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", "call").commit();
        main = MainScreen.restart(main);
        Dialog call = AppSdk.waitForDialog();
        assertEquals(Arrays.asList("Camera: Front door", main.getString(R.string.call_request)),
                AppSdk.texts(call.getWindow().getDecorView()).subList(0, 2));
        MainScreen.onMain(() -> call.findViewById(R.id.dialog_ok).performClick());
        Intent play = MainScreen.nextStarted(main);
        assertEquals(V2DevicePlayActivity.class.getName(), play.getComponent().getClassName());
        // The play screen must get the camera id in the ID extra.
        assertEquals(camera, play.getIntExtra("ID", 0));
    }

    @Test
    public void newAlarmRaisesTheUnreadCountsAndRingsWhenTheSoundIsOn() throws Exception {
        // Every media source reports a 60000 ms duration with no preparation delay, so the beep
        // player can reach STARTED under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        main = MainScreen.open("C0A80115A001");
        int camera = StandIn.get().cameraIdOf("C0A80115A001");
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_device_list).size() == 1);
        assertEquals("", badge());

        newAlarm(camera, 1);
        MainScreen.waitFor(() -> badge().equals("1"));
        // Lets the posted beep start before the player state is read.
        MainScreen.idle(600);
        assertEquals(ShadowMediaPlayer.State.STARTED, beep());

        MainScreen.onMain(() -> SoundPlayer.stop(R.raw.alarmbeep, null));
        // With sound_play_switch off, the second alarm must raise the badge but not start the
        // beep.
        main.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit().putBoolean("sound_play_switch", false).commit();
        newAlarm(camera, 2);
        MainScreen.waitFor(() -> badge().equals("2"));
        MainScreen.idle(600);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, beep());

        MainScreen.tab(main, 2);
        // Both alarms belong to one camera, so the tab shows a single row with a count of "2".
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_alarm).size() == 1
                && MainScreen.text(MainScreen.rows(main, R.id.lv_alarm).get(0), R.id.tv_alarm_count).equals("2"));
        assertEquals("Front door", MainScreen.text(MainScreen.rows(main, R.id.lv_alarm).get(0), R.id.tv_alarm_dev_name));
        MainScreen.onMain(() -> ((ListView) main.findViewById(R.id.lv_alarm)).performItemClick(null, 0, 0));
        Intent open = MainScreen.nextStarted(main);
        assertEquals(V2AlarmDeviceListActivity.class.getName(), open.getComponent().getClassName());
        // The alarm device list must receive the camera id in device_camera_id.
        assertEquals(camera, open.getIntExtra("device_camera_id", 0));
    }
}
