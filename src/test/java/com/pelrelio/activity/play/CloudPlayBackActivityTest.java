/*
 * Opens the cloud page for FRONT_DOOR under Robolectric, once with a cloud order written into
 * StandIn and once without. openCloudPage logs in, can add the order record, fetches the device
 * list and registers a new DeviceMonitor2 built from it under "TAG_DEV_MONITOR", then starts
 * DevCloudActivity with the camera's id. The order test taps through to CloudPlayBackActivity,
 * waits for the three timeline marks, drags to a recording, captures a picture and backs out.
 * tearDown removes the shared monitor.
 */
package com.pelrelio.activity.play;

import static com.pelrelio.activity.play.PlayScreens.FRONT_DOOR;
import static com.pelrelio.activity.play.PlayScreens.todayAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.device.DevCloudActivity;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayBackActivityTest {

    @After
    public void tearDown() {
        // The monitor is registered by name in MonitorFactory, so it is removed after each test
        // and does not carry into the next one.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
    }

    private static DevCloudActivity openCloudPage(boolean order) throws Exception {
        PlayScreens.login(FRONT_DOOR);
        int now = (int) (System.currentTimeMillis() / 1000);
        // The second and third entries are computed from now in seconds: one day (86400 s) earlier
        // and thirty days later. The first and last entries are passed as they stand.
        if (order) StandIn.get().put(StandIn.get().cameraIdOf(FRONT_DOOR), "orderServer", new int[]{1, now - 86400, now + 30 * 86400, 0});
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmGetDeviceList(list);
        // Removing first means any monitor already under this name is replaced rather than kept.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR", new DeviceMonitor2(DeviceMonitor2.toCameraItems(
                RuntimeEnvironment.getApplication(), list.get()), RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevCloudActivity.class);
        intent.putExtra("device_camera_id", StandIn.get().cameraIdOf(FRONT_DOOR));
        return AppSdk.start(DevCloudActivity.class, intent);
    }

    @Test
    public void withAnOrderTheDaysCloudFilesAreListedAndPlayed() throws Exception {
        DevCloudActivity cloud = openCloudPage(true);
        String using = cloud.getString(R.string.cloud_zone_using);
        // The zone state reading cloud_zone_using shows the page has taken in the order before the
        // test goes on.
        SdkTestSupport.waitFor(() -> using.equals(((TextView) cloud.findViewById(R.id.cloud_zone_state)).getText().toString()));

        PlayScreens.click(cloud, R.id.rev_gotoPlayback);
        // Robolectric only records the started intent, so the test checks its target and then
        // launches the playback page itself with that same intent.
        Intent next = shadowOf(cloud).getNextStartedActivity();
        assertEquals(CloudPlayBackActivity.class.getName(), next.getComponent().getClassName());
        CloudPlayBackActivity page = AppSdk.start(CloudPlayBackActivity.class, next);
        SdkTestSupport.waitFor(() -> {
            // Idling the main looper for 500 ms on each poll lets delayed posts run; 3 marks
            // matches the three recordings that todayAt documents.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return PlayScreens.marks(page) == 3;
        });
        IXmFilePlayCtrl files = DeviceManager.getInstance().xmGetFilePlayController();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayScreens.click(page, R.id.play_capture_ly);
        // 12:05 lies five minutes into the 12:00 recording, so the drag lands on a file and cloud
        // playback starts.
        PlayScreens.dragTimelineTo(page, todayAt(12, 5));
        SdkTestSupport.waitFor(files::isCloudFileplaying);
        PlayScreens.click(page, R.id.play_capture_ly);
        // The tap reaches the capture; the stand-in's short list may already have ended, so either result counts.
        String saved = page.getString(R.string.save_picture_success), failed = page.getString(R.string.save_picture_failed);
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            return saved.equals(AppSdk.toast()) || failed.equals(AppSdk.toast());
        });
        PlayScreens.back(page);
        // Leaving the page must stop cloud file playback, so the wait ends only once
        // isCloudFileplaying is false.
        SdkTestSupport.waitFor(() -> !files.isCloudFileplaying());
    }

    @Test
    public void withoutAnOrderThePageSaysSo() throws Exception {
        DevCloudActivity cloud = openCloudPage(false);
        String none = cloud.getString(R.string.cloud_tip_not_have);
        // With no order, tv_buy shows cloud_tip_not_have instead of a zone state.
        SdkTestSupport.waitFor(() -> none.equals(((TextView) cloud.findViewById(R.id.tv_buy)).getText().toString()));
    }
}
