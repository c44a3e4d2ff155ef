/*
 * Checks that the app settings page writes its switch states to the shared preferences and reads
 * them back when it is opened again. It then checks that the logger settings page lists five user
 * entries and hides that group when its icon is tapped. Both switch keys are removed first, so the
 * page starts from its defaults.
 */
package com.pelrelio.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityAppSettingTest {
    @Test
    public void switchesAreStoredAndReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.init(app);
        SharedPreferences sp = app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        // commit() is used rather than apply() so the removal finishes before the page reads the
        // keys. With the keys gone, the sound switch must show its default of on.
        sp.edit().remove("sound_play_switch").remove("screen_band_switch").commit();
        Intent open = new Intent(app, ActivityAppSetting.class);

        ActivityAppSetting page = AppSdk.start(ActivityAppSetting.class, open);
        PwSwitch sound = page.findViewById(R.id.switch_sound_play);
        assertTrue(sound.getState());
        MoreScreens.click(sound);
        // Tapping the sound switch turns it off and stores false. The band key was never written,
        // so reading it with a default of true only shows that it was not stored as false.
        assertFalse(sp.getBoolean("sound_play_switch", true));
        assertTrue(sp.getBoolean("screen_band_switch", true));

        // A new page built from the same intent must show the stored states, which shows they are
        // read from the preferences and not kept by the first page.
        ActivityAppSetting again = AppSdk.start(ActivityAppSetting.class, open);
        assertFalse(((PwSwitch) again.findViewById(R.id.switch_sound_play)).getState());
        assertTrue(((PwSwitch) again.findViewById(R.id.switch_screen_band)).getState());

        LoggerSetActivity logger = AppSdk.start(LoggerSetActivity.class, new Intent(app, LoggerSetActivity.class));
        ListAdapter user = ((CheckGroup) logger.findViewById(R.id.userGroup)).getAdapter();
        assertEquals(5, user.getCount());
        MoreScreens.click(logger.findViewById(R.id.iv_user));
        assertEquals(android.view.View.GONE, logger.findViewById(R.id.userGroup).getVisibility());
    }
}
