/*
 * Lists today's memory-card recordings of the front-door camera and expects three of them. It
 * plays the second one, waits for 1280-wide frames, and checks that cache position reports start
 * at 50 and then grow, before stopping playback.
 */
package com.nordaren.core.play;

import static com.nordaren.core.play.PlayTestSupport.FRONT_DOOR;
import static com.nordaren.core.play.PlayTestSupport.cameraId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.play.PlayTestSupport.Screen;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.SdkTestSupport.Result;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmPlaybackControllerTest {

    @Test
    public void memoryCardRecordingPlaysWithPositionReports() throws Exception {
        IXmSystem sys = PlayTestSupport.loginWith(FRONT_DOOR);
        int id = cameraId(FRONT_DOOR);
        Time from = new Time();
        from.set(System.currentTimeMillis());
        // Moves from to midnight of the current day; the to copy gets hour 23, so the range is
        // 00:00:00 to 23:00:00 of the same day.
        from.set(0, 0, 0, from.monthDay, from.month, from.year);
        Time to = new Time(from);
        to.hour = 23;
        Result<List<XmRemoteFile>> files = new Result<>();
        // The call's return value and the list delivered to files are both checked.
        assertTrue(sys.xmGetRemoteDeviceListFromNet(id, from, to, files));
        List<XmRemoteFile> list = files.get();
        assertEquals(3, list.size());

        IXmPlaybackCameraCtrl ctrl = sys.xmGetPlaybackController();
        List<Integer> positions = new CopyOnWriteArrayList<>();
        // Every reported cache position is appended in arrival order.
        ctrl.xmSetPlaybackCachePosListener(positions::add);
        Screen screen = new Screen();
        Result<Integer> started = new Result<>();
        // The play id arrives through started, not as the return value, which only says that the
        // request was accepted.
        assertTrue(ctrl.xmStartPlayback(screen.view, id, list.get(1), 300, started));
        int playId = started.get();
        screen.awaitFrameWidth(1280);
        // Waits for a second report that is larger than the first; for example, [50, 50] keeps
        // waiting and [50, 60] ends the wait.
        SdkTestSupport.waitFor(() -> positions.size() > 1 && positions.get(positions.size() - 1) > positions.get(0));
        assertEquals(50, (int) positions.get(0));

        assertTrue(ctrl.xmStop(playId));
        assertFalse(ctrl.isPlaying());
        // Passing null detaches the listener after the test.
        ctrl.xmSetPlaybackCachePosListener(null);
    }
}
