/*
 * Checks the main screen's version check against StandIn's app version. A newer version asks once,
 * and cancelling stores UPGRADE_APP, so a restart with the same version stays quiet. A still newer
 * version asks again. upgradeDialog looks for a showing dialog whose OK reads goto_upgrade and
 * whose context unwraps to the current main screen, so dialogs of a destroyed screen are not
 * counted.
 */
package com.pelrelio.activity.main;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.widget.Button;

import com.nordaren.stub.StandIn;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class V2MainUpgradeCheckTest {
    private V2MainActivity main;

    @After
    public void tearDown() throws Exception {
        MainScreen.close(main);
        StandIn.get().setAppVersion("1.0.0");
    }

    private Dialog upgradeDialog() {
        Dialog[] found = new Dialog[1];
        MainScreen.onMain(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Button ok = d.findViewById(R.id.dialog_ok);
                Context owner = d.getContext();
                while (owner instanceof ContextWrapper && owner != main) owner = ((ContextWrapper) owner).getBaseContext();
                if (owner == main && d.isShowing() && ok != null
                        && ok.getText().toString().equals(main.getString(R.string.goto_upgrade))) {
                    found[0] = d;
                }
            }
        });
        return found[0];
    }

    @Test
    public void newerVersionAsksOnceAndDontRemindHoldsUntilTheNextVersion() throws Exception {
        StandIn.get().setAppVersion("99.0.0");
        main = MainScreen.open("C0A80115A001");
        MainScreen.waitFor(() -> upgradeDialog() != null);
        MainScreen.click(upgradeDialog().findViewById(R.id.dialog_cancel));
        SharedPreferences prefs = main.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        // Cancel must record the don't-remind choice.
        assertTrue(prefs.getBoolean("UPGRADE_APP", false));

        // Clears the dialogs Robolectric recorded, so the first screen's dialog cannot satisfy the
        // checks below.
        ShadowDialog.reset();
        main = MainScreen.restart(main);
        MainScreen.waitFor(() -> "99.0.0".equals(prefs.getString("VERSION_APP", null)));
        // After the restart has recorded 99.0.0 as VERSION_APP, the sleep and idle give any
        // upgrade dialog time to show before its absence is asserted.
        Thread.sleep(1000);
        MainScreen.idle(0);
        assertNull(upgradeDialog());

        // A version other than the one stored must ask again even though UPGRADE_APP is set.
        StandIn.get().setAppVersion("99.1.0");
        main = MainScreen.restart(main);
        MainScreen.waitFor(() -> upgradeDialog() != null);
    }
}
