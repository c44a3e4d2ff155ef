/*
 * Walks the per-camera alarm list for today, where two raised alarms give two rows. Opening the
 * first row shows V2DownPicActivity, which downloads the picture to the alarm's path and starts
 * playback at the alarm's time. Multi-select then deletes the second row, leaving one row in the
 * alarm dao and none for the camera today in the new alarm dao. clickRow clicks the on-screen
 * child at a position, which matches the adapter position only while the list sits at its top.
 */
package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.nordaren.core.sys.DeviceManager;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;
import com.pelrelio.myutil.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class V2AlarmDeviceListActivityTest {
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void aRecordShowsItsDownloadedPicturePlaysBackAndMultiSelectDeleteDropsRowsAndMarkers() throws Exception {
        final int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        int userId = DeviceManager.getInstance().xmGetCurAccount().getmUserId();
        AlarmScreens.raise(cameraId);
        AlarmScreens.raise(cameraId);
        // Storage permissions are granted before the list opens, so the downloaded picture can be
        // written to the alarm's path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final V2AlarmDeviceListActivity list = AppSdk.start(V2AlarmDeviceListActivity.class,
                AlarmScreens.today(V2AlarmDeviceListActivity.class, cameraId));
        final ListView rows = (ListView) list.findViewById(R.id.lv_alarm_info_device_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Takes the alarm behind row 0 now, so its path and begin time can be checked after the
        // rows change.
        final DbXmAlarm opened = ((AlarmItem2) rows.getAdapter().getItem(0)).getAlarm();

        clickRow(rows, 0);
        Intent show = AppSdk.nextStarted(list);
        assertEquals(V2DownPicActivity.class.getName(), show.getComponent().getClassName());
        V2DownPicActivity picture = AppSdk.start(V2DownPicActivity.class, show);
        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture counts as downloaded once the file at the alarm's path has any
                // bytes.
                return new File(opened.getPath()).length() > 0;
            }
        });
        AppSdk.onMain(() -> picture.findViewById(R.id.btn_alarm_playback).performClick());
        Intent play = AppSdk.nextStarted(picture);
        assertEquals(V2DevicePlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("NeedPlayBack", false));
        assertEquals(cameraId, play.getIntExtra("ID", 0));
        // The playback start comes from TimeUtils.alarmTimeMillis applied to the alarm's stored
        // begin time.
        assertEquals(TimeUtils.alarmTimeMillis(opened.getBeginTime()), play.getLongExtra("RemoteBeginTime", 0));

        // The title bar's next button switches the list into selection, so the row click below
        // selects rather than opens.
        AppSdk.onMain(() -> list.findViewById(R.id.btn_common_title_next).performClick());
        clickRow(rows, 1);
        AppSdk.onMain(() -> list.findViewById(R.id.tv_photo_delete).performClick());
        AppSdk.onMain(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.dialog_ok).performClick();
        });
        final long[] range = TimeUtils.getTodayRange();
        // Deletion finishes later, so the adapter is polled until one row is left before the
        // databases are checked.
        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == 1;
            }
        });
        assertEquals(1, DaoProvider.getAlarmDao(list).queryCountByCameraIdAndTime(userId, cameraId, range[0], range[1]));
        assertEquals(0, DaoProvider.getNewAlarmDao(list).queryAllCountByCameraIdAndTime(userId, cameraId,
                (int) range[0], (int) range[1]));
    }

    private static void clickRow(final ListView rows, final int position) {
        AppSdk.onMain(() -> rows.performItemClick(rows.getChildAt(position), position, position));
    }
}
