/*
 * Checks timeline navigation on the live page. The clock is fixed at 20:00 and there are
 * recordings at 8:00, 12:00 and 18:00. Dragging onto 18:05 switches to playback, 15:00 has no
 * file, and 21:00, past the clock, returns to live. The second test opens the page with
 * NeedPlayBack and begin/end extras and expects playback only.
 */
package com.pelrelio.activity.play;

import static com.pelrelio.activity.play.PlayScreens.FRONT_DOOR;
import static com.pelrelio.activity.play.PlayScreens.todayAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmTimeLineFragmentTest {

    @Test
    public void draggingOntoARecordingPlaysItAnEmptyPointSaysNoFileAndNowReturnsToLive() throws Exception {
        PlayScreens.login(FRONT_DOOR);
        IXmRealplayCameraCtrl live = DeviceManager.getInstance().xmGetRealplayController();
        IXmPlaybackCameraCtrl back = DeviceManager.getInstance().xmGetPlaybackController();
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR));
        // Three marks, one per recording, show the day's file list has loaded.
        SdkTestSupport.waitFor(() -> live.isPlaying() && PlayScreens.marks(page) == 3);

        PlayScreens.dragTimelineTo(page, todayAt(18, 5));
        SdkTestSupport.waitFor(() -> back.isPlaying() && !live.isPlaying());
        TextView title = page.findViewById(R.id.tv_bar_title);
        // 18:05 is five minutes into the ten-minute 18:00 recording, so progress is just past 50%.
        SdkTestSupport.waitFor(() -> title.getText().toString().matches("5[1-9]%"));

        PlayScreens.dragTimelineTo(page, todayAt(15, 0));
        // 15:00 falls between the 12:00 and 18:00 recordings, so no file is found there.
        AppSdk.waitForToast(R.string.file_notexit);

        PlayScreens.dragTimelineTo(page, todayAt(21, 0));
        // 21:00 lies after the 20:00 clock that login set, so the page stops playback and goes
        // live again.
        SdkTestSupport.waitFor(() -> live.isPlaying() && !back.isPlaying());
        PlayScreens.back(page);
    }

    @Test
    public void anAlarmRecordOpensPlaybackAtItsTime() throws Exception {
        PlayScreens.login(FRONT_DOOR);
        IXmPlaybackCameraCtrl back = DeviceManager.getInstance().xmGetPlaybackController();
        Intent intent = PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR);
        intent.putExtra("NeedPlayBack", true);
        // 12:03 is three minutes into the ten-minute 12:00 recording, which puts the title in the
        // 30% range.
        intent.putExtra("RemoteBeginTime", todayAt(12, 3));
        intent.putExtra("RemoteEndTime", todayAt(12, 4));
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, intent);
        SdkTestSupport.waitFor(back::isPlaying);
        TextView title = page.findViewById(R.id.tv_bar_title);
        SdkTestSupport.waitFor(() -> title.getText().toString().matches("3[0-9]%"));
        assertFalse(DeviceManager.getInstance().xmGetRealplayController().isPlaying());
        PlayScreens.back(page);
        // Leaving the page stops playback as well as live view.
        assertFalse(back.isPlaying());
    }
}
