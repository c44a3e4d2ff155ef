/*
 * Each test logs in owning the front-door and offline cameras and gets a fresh Screen. play()
 * starts live view of the front door and stores the play id, which tearDown stops if it is still
 * set. The tests cover first-frame sizes and a stream switch, the offline error, a refused second
 * start, capture into good and bad paths, recording, and the camera-password flow seen through
 * security events.
 */
package com.nordaren.core.play;

import static com.nordaren.core.play.PlayTestSupport.FRONT_DOOR;
import static com.nordaren.core.play.PlayTestSupport.GARAGE_OFFLINE;
import static com.nordaren.core.play.PlayTestSupport.cameraId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.play.PlayTestSupport.Screen;
import com.nordaren.core.play.PlayTestSupport.Started;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.SdkTestSupport.Result;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnSecurityListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmRealplayControllerTest {
    private IXmSystem sys;
    private IXmRealplayCameraCtrl ctrl;
    private Screen screen;
    /**
     * -1 means nothing to stop; a test that stops playback itself resets it to -1.
     */
    private int playId = -1;

    @Before
    public void setUp() throws Exception {
        sys = PlayTestSupport.loginWith(FRONT_DOOR, GARAGE_OFFLINE);
        ctrl = sys.xmGetRealplayController();
        screen = new Screen();
    }

    @After
    public void tearDown() {
        // The offline test never sets playId, so it is not stopped here.
        if (playId >= 0) ctrl.xmStop(playId);
    }

    private void play() throws Exception {
        Started started = new Started();
        assertTrue(ctrl.xmStart(screen.view, cameraId(FRONT_DOOR), 0, started));
        assertNull(started.await().error);
        playId = started.playId;
    }

    @Test
    public void liveViewShowsFramesSwitchesToSdAndStops() throws Exception {
        play();
        assertTrue(ctrl.isPlaying());
        screen.awaitFrameWidth(1280);
        // The first frame reported was 1280 by 720.
        assertEquals(720, screen.firstFrames.get(0)[1]);

        Result<Void> switched = new Result<>();
        // The switch is awaited before frames are watched; awaitFrameWidth then clears the screen
        // while 1280-wide sizes are still the newest.
        ctrl.xmSwitchStream(XmStreamMode.ModeFluency, switched);
        switched.get();
        screen.awaitFrameWidth(640);

        assertTrue(ctrl.xmStop(playId));
        assertFalse(ctrl.isPlaying());
        // A second stop of the same id also returns true. playId is then reset so tearDown does
        // not stop it a third time.
        assertTrue(ctrl.xmStop(playId));
        playId = -1;
    }

    @Test
    public void offlineCameraFailsWithTheOfflineCode() throws Exception {
        Started started = new Started();
        ctrl.xmStart(screen.view, cameraId(GARAGE_OFFLINE), 0, started);
        // The xmStart return value is ignored; the callback error code 12005 is what this test
        // expects for the offline camera, and nothing is left playing.
        assertEquals(12005, started.await().error.errCode);
        assertFalse(ctrl.isPlaying());
    }

    @Test
    public void secondStartIsRefusedAndStopOfAnotherIdDoesNothing() throws Exception {
        play();
        Started second = new Started();
        // While one play runs, a second start returns false and also reports 500001 through its
        // listener.
        assertFalse(ctrl.xmStart(screen.view, cameraId(FRONT_DOOR), 0, second));
        assertEquals(500001, second.await().error.errCode);
        // Stopping an id other than the running one returns false and leaves the first play
        // running.
        assertFalse(ctrl.xmStop(playId + 1));
        assertTrue(ctrl.isPlaying());
    }

    @Test
    public void captureWritesAJpegOfTheLiveFrame() throws Exception {
        play();
        Result<String> shot = new Result<>();
        assertTrue(ctrl.xmCapture(PlayTestSupport.dir("shots").getPath(), "door", shot));
        File file = new File(shot.get());
        assertEquals("door.jpg", file.getName());
        // The capture is named prefix + ".jpg" in the given folder and holds at least 2048 bytes.
        assertTrue(file.length() >= 2048);
    }

    @Test
    public void captureIntoAPathThatCannotBeMadeFails() throws Exception {
        play();
        // blocker is a plain file, so blocker/sub cannot be created as a folder. The
        // exists-or-create check lets the file remain from an earlier run.
        File blocker = new File(PlayTestSupport.dir("shots"), "blocker");
        assertTrue(blocker.exists() || blocker.createNewFile());
        Result<String> shot = new Result<>();
        assertFalse(ctrl.xmCapture(blocker.getPath() + "/sub", "door", shot));
        // Capture returns false, and the callback error code 600010 is checked.
        assertEquals(600010, shot.error().errCode);
    }

    @Test
    public void recordWritesAClipAndATooShortOneIsRejected() throws Exception {
        play();
        String dir = PlayTestSupport.dir("clips").getPath();
        Result<String> notRecording = new Result<>();
        // Stopping with no recording running reports 500000.
        ctrl.xmStopRecord(notRecording);
        assertEquals(500000, notRecording.error().errCode);
        assertTrue(ctrl.xmRecord(dir, "short"));
        Result<String> tooShort = new Result<>();
        // Stopping right after starting reports 600012, and the end of the test checks that no
        // short.mp4 was left.
        ctrl.xmStopRecord(tooShort);
        assertEquals(600012, tooShort.error().errCode);

        // The recording flag must clear before a new recording is started.
        SdkTestSupport.waitFor(() -> !ctrl.isRecording());
        assertTrue(ctrl.xmRecord(dir, "clip"));
        Thread.sleep(400);
        Result<String> clip = new Result<>();
        ctrl.xmStopRecord(clip);
        File file = new File(clip.get());
        // The clip is named prefix + ".mp4" in the given folder.
        assertEquals(new File(dir, "clip.mp4"), file);
        assertTrue(file.length() > 0);
        assertFalse(new File(dir, "short.mp4").exists());
    }

    @Test
    public void wrongCameraPasswordIsReportedAndTheRightOnePlays() throws Exception {
        XmEncryption custom = new XmEncryption();
        custom.setLevel(2);
        Result<Void> set = new Result<>();
        // Sets encryption level 2 with the password "door-psw" on the camera before live view
        // starts.
        sys.xmGetInfoManager(cameraId(FRONT_DOOR)).xmSetEncryptionInfo(custom, "", "door-psw", set);
        set.get();
        List<Integer> events = new CopyOnWriteArrayList<>();
        OnSecurityListener listener = e -> events.add(e.getmEventType());
        ctrl.xmAddSecurityListener(listener);
        play();
        // Without a password, play raises event 3 and no frame size is reported.
        SdkTestSupport.waitFor(() -> events.contains(3));
        assertTrue(screen.firstFrames.isEmpty());

        ctrl.setSecurityPsw("wrong");
        // A wrong password raises event 4; the right one brings 1280-wide frames, and the last
        // event is then 0.
        SdkTestSupport.waitFor(() -> events.contains(4));
        ctrl.setSecurityPsw("door-psw");
        screen.awaitFrameWidth(1280);
        assertEquals(0, (int) events.get(events.size() - 1));
        ctrl.xmRemoveSecurityListener(listener);
    }
}
