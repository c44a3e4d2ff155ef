/*
 * Records a short clip from live view of the front-door camera and stops live view. It then plays
 * the clip through the file play controller, waits for 1280-wide frames and read event type 1, and
 * checks that stopping leaves nothing playing.
 */
package com.nordaren.core.play;

import static com.nordaren.core.play.PlayTestSupport.FRONT_DOOR;
import static com.nordaren.core.play.PlayTestSupport.cameraId;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.play.PlayTestSupport.Screen;
import com.nordaren.core.play.PlayTestSupport.Started;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.SdkTestSupport.Result;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmFileReadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmFilePlayControllerTest {

    @Test
    public void recordedClipPlaysBackToItsEnd() throws Exception {
        IXmSystem sys = PlayTestSupport.loginWith(FRONT_DOOR);
        IXmRealplayCameraCtrl live = sys.xmGetRealplayController();
        Started started = new Started();
        // Live view must have started without error before xmRecord is called.
        live.xmStart(new Screen().view, cameraId(FRONT_DOOR), 0, started);
        assertNull(started.await().error);
        assertTrue(live.xmRecord(PlayTestSupport.dir("clips").getPath(), "replay"));
        // Recording runs for 400 ms; the realplay test shows that stopping at once is rejected as
        // too short.
        Thread.sleep(400);
        Result<String> clip = new Result<>();
        live.xmStopRecord(clip);
        // clip.get() blocks for the path of the finished clip, which becomes the input of file
        // play.
        String path = clip.get();
        // Live view is stopped with the play id from its start callback before file play begins.
        assertTrue(live.xmStop(started.playId));

        IXmFilePlayCtrl ctrl = sys.xmGetFilePlayController();
        List<Integer> events = new CopyOnWriteArrayList<>();
        // Only the event type is kept; the test later waits for type 1 to appear among them.
        OnXmFileReadListener listener = e -> events.add(e.getmEventType());
        ctrl.registerFileReadListener(listener);
        Screen screen = new Screen();
        int playId = ctrl.playFile(screen.view, path);
        // A positive id is taken as a successful start here.
        assertTrue(playId > 0);
        screen.awaitFrameWidth(1280);
        SdkTestSupport.waitFor(() -> events.contains(1));

        assertTrue(ctrl.stopFile(playId));
        assertFalse(ctrl.isFileplaying());
        // The listener is removed after stopping so it does not outlive the test.
        ctrl.unregisterFileReadListener(listener);
    }
}
