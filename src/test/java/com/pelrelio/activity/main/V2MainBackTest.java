/*
 * Checks that a first back press on the main screen only shows the exit warning toast and leaves
 * the activity running.
 */
package com.pelrelio.activity.main;

import android.view.KeyEvent;

import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class V2MainBackTest {
    private V2MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Cancelled before close so a task still pending on exitTimer does not run after the test.
        if (main != null) main.exitTimer.cancel();
        MainScreen.close(main);
    }

    @Test
    public void firstBackOnlyWarnsAndKeepsTheScreen() throws Exception {
        main = MainScreen.open();
        // The key release is delivered straight to onKeyUp, as the platform would deliver it.
        MainScreen.onMain(() -> main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        MainScreen.idle(0);
        assertEquals(main.getString(R.string.exit_warn), AppSdk.toast());
        assertFalse(main.isFinishing());
    }
}
