/*
 * Checks the alarm area list's switch. With the owned camera's alarm setting on, the first row
 * shows the on drawable; tapping it shows the off drawable and writes 0 to the camera's stored
 * alarm flag. waitForSwitch polls the drawable resource of the first visible row on the main
 * thread until it matches.
 */
package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlarmAreaSetActivityTest {
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void theSwitchShowsTheCameraAlarmAndTurnsItOff() throws Exception {
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        // The device monitor reads the alarm state once the camera is online; a read still running would cache the old state.
        AlarmScreens.waitFor(() -> ((DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR")).getDeviceByCameraId(cameraId).getAlarmTime() != 0);
        // Element [0][0] is the flag the test reads back; 1 here pairs with the alarm_switch_on
        // drawable expected next.
        StandIn.get().put(cameraId, "alarm", new int[][]{{1}, new int[16], {-1, -1, -1, -1}});
        // Drops the info manager's cached states, so the screen reads the setting just put instead
        // of one cached at login.
        DeviceManager.getInstance().xmGetInfoManager(cameraId).xmResetCacheStates();
        AlarmAreaSetActivity screen = AppSdk.start(AlarmAreaSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlarmAreaSetActivity.class));
        final ListView rows = (ListView) screen.findViewById(R.id.lv_device_alarmset);
        waitForSwitch(rows, R.drawable.alarm_switch_on);

        // getChildAt(0) is the first visible row, which is the only camera's row.
        AppSdk.onMain(() -> rows.getChildAt(0).findViewById(R.id.iv_alarm_switch).performClick());

        waitForSwitch(rows, R.drawable.alarm_switch_off);
        assertEquals(0, ((int[][]) StandIn.get().setting(cameraId, "alarm"))[0][0]);
    }

    private static void waitForSwitch(final ListView rows, final int drawable) throws Exception {
        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final int[] shown = new int[1];
                AppSdk.onMain(() -> {
                    // Reports 0 while the list has no rows, so the wait keeps polling instead of
                    // failing; otherwise getCreatedFromResId gives the drawable's resource id for
                    // comparison.
                    ImageView v = rows.getChildCount() == 0 ? null
                            : (ImageView) rows.getChildAt(0).findViewById(R.id.iv_alarm_switch);
                    shown[0] = v == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
                });
                return shown[0] == drawable;
            }
        });
    }
}
