package com.nordaren.core.play;

import static com.nordaren.core.play.PlayTestSupport.FRONT_DOOR;
import static com.nordaren.core.play.PlayTestSupport.cameraId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.OnPTZProcessListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class XmPTZPlayControllerTest {

    @Test
    public void panoramaCollectsTheSubPicturesAndReportsTheUnion() throws Exception {
        IXmPTZPlayCtrl ctrl = PlayTestSupport.loginWith(FRONT_DOOR).xmGetPTZPlayController();
        AtomicInteger subPictures = new AtomicInteger();
        CountDownLatch over = new CountDownLatch(1);
        String[] union = new String[1];
        XmErrInfo[] error = new XmErrInfo[1];
        OnPTZProcessListener listener = new OnPTZProcessListener() {
            @Override
            public void onGetPTZPos(int position) {
            }

            @Override
            public void onGetPTZSubPicture(Bitmap bitmap, byte[] jpgData) {
                subPictures.incrementAndGet();
            }

            @Override
            public void onPTZError(XmErrInfo info) {
                error[0] = info;
                over.countDown();
            }

            @Override
            public void onPictureFetchOver() {
            }

            @Override
            public void onSecurityEventCb(XmSecurityEvent event) {
            }

            @Override
            public void onUnionOver(String path) {
                union[0] = path;
                over.countDown();
            }
        };
        ctrl.registerOnPTZProcessListener(listener);
        String out = new File(PlayTestSupport.dir("pano"), "union.jpg").getPath();
        assertTrue(ctrl.startPTZ(cameraId(FRONT_DOOR), out, XmPtzMode.SmallPtz, false));
        assertTrue(over.await(60, TimeUnit.SECONDS));
        ctrl.unregisterOnPTZProcessListener(listener);

        assertEquals(null, error[0]);
        assertEquals(15, subPictures.get());
        assertEquals(out, union[0]);
        Bitmap picture = BitmapFactory.decodeFile(out);
        assertNotNull(picture);
        assertTrue(picture.getWidth() > picture.getHeight());
        assertFalse(ctrl.isPTZPlaying());
    }
}
