/*
 * Checks that one raised alarm shows as 1 in the main screen's alarm tab badge and in today's
 * alarm summary. The summary must show the camera's name, a count of 1 and the alarm time as
 * HH:mm:ss, drawn in color_primary. alarmTab finds the tab by its title text rather than by
 * position.
 */
package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.db.model.DbXmAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class V2DeviceAlarmActivityTest {
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void aCameraAlarmCountsInTheAlarmsTabAndInTheCameraSummary() throws Exception {
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        V2MainActivity main = AppSdk.start(V2MainActivity.class, null);
        final TextView tabCount = (TextView) alarmTab(main.getWindow().getDecorView()).findViewById(R.id.tab_item_count);

        DbXmAlarm alarm = AlarmScreens.raise(cameraId);

        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabCount.getVisibility() == View.VISIBLE && "1".equals(tabCount.getText().toString());
            }
        });
        V2DeviceAlarmActivity summary = AppSdk.start(V2DeviceAlarmActivity.class,
                AlarmScreens.today(V2DeviceAlarmActivity.class, 0));
        List<String> texts = AppSdk.texts(summary);
        assertTrue(texts.toString(), texts.contains("Front door"));
        assertTrue(texts.toString(), texts.contains("1"));
        // Begin time is stored in seconds, hence the times 1000, and is formatted in the default
        // zone as the summary row shows it.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(alarm.getBeginTime() * 1000));
        assertTrue(texts.toString(), texts.contains(time));
        // getChildAt(0) is the first visible row, the only alarm raised.
        TextView timeText = (TextView) ((ListView) summary.findViewById(R.id.lv_alarm_device)).getChildAt(0)
                .findViewById(R.id.tv_alarm_time);
        assertEquals(summary.getResources().getColor(R.color.color_primary), timeText.getCurrentTextColor());
    }

    /** The tab whose title reads "Alarms" (its count badge sits beside the title). */
    private static View alarmTab(View v) {
        // name.getParent() == v makes only the container holding the title match, not its
        // ancestors, which findViewById would also find it from.
        View name = v.findViewById(R.id.tab_item_name);
        if (name != null && name.getParent() == v
                && ((TextView) name).getText().toString().equals(v.getContext().getString(R.string.alarm))) {
            return v;
        }
        // Otherwise searches children depth-first in order, returning the first match, or null
        // when no tab has that title.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = alarmTab(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
