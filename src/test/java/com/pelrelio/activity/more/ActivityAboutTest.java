/*
 * Checks ActivityAbout's update check when it is opened with Upgrade_FROM_MAIN 1. In the first
 * test, with the saved country removed, a newer version shows an UpgradeSelectPopup, while an
 * equal version toasts newest_firmware and opens no popup. In the second test, with an https
 * viewer registered, a newer version starts ACTION_VIEW on the configuration server's download
 * link. tearDown clears StandIn's version and logs out.
 */
package com.pelrelio.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.ConfigServer;
import com.nordaren.stub.StandIn;
import com.nordaren.utils.AppFlags;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    @After
    public void tearDown() {
        StandIn.get().setAppVersion(null);
        DeviceManager.getInstance().xmLogout();
    }

    @Test
    public void updateCheckOffersTheDownloadChoiceOnlyForANewerVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.login();
        // Only this test removes the saved country before the check.
        app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit().remove("keyCountryPolitical").commit();
        StandIn.get().setAppVersion("99.0.0");
        Intent fromMain = new Intent(app, ActivityAbout.class).putExtra("Upgrade_FROM_MAIN", 1);

        ActivityAbout about = AppSdk.start(ActivityAbout.class, fromMain);
        // The header shows current_version formatted with "v" plus the app's version name.
        assertEquals(about.getString(R.string.current_version, "v" + AppFlags.getVersionName(app)),
                ((TextView) about.findViewById(R.id.about_appname)).getText().toString());
        AppSdk.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof UpgradeSelectPopup && popup.isShowing());
        // Dismissed so the popup's identity can be compared after the second check.
        MoreScreens.onMain(popup::dismiss);

        StandIn.get().setAppVersion(AppFlags.getVersionName(app));
        ActivityAbout again = AppSdk.start(ActivityAbout.class, fromMain);
        AppSdk.waitForToast(again, R.string.newest_firmware);
        // The latest popup is still the same object, so the second check opened none.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == popup);
    }

    @Test
    public void updateFromTheMainScreenOpensTheConfigServersLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.login();
        StandIn.get().setAppVersion("99.0.0");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers an activity that resolves https VIEW intents, so the download link has
        // somewhere to go under Robolectric.
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);

        ActivityAbout about = AppSdk.start(ActivityAbout.class,
                new Intent(app, ActivityAbout.class).putExtra("Upgrade_FROM_MAIN", 1));
        // peek waits without consuming; get then takes the intent.
        AppSdk.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link is the host from ConfigServer.start() with /download over https.
        assertEquals("https://" + ConfigServer.start() + "/download", store.getDataString());
    }
}
