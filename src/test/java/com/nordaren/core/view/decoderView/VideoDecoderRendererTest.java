/*
 * Drives VideoDecoderRenderer with hand-built stream frames and checks what reaches an XmGlView
 * render target. setUp creates the view on the main thread and records the region sizes it reports
 * and the flag passed to its PTZ play listener. Tests register the view's render target with a
 * decoder type, feed frames through onPlayStreamCallback and inspect those records. tearDown
 * releases the decoder and the render target so each test starts with neither.
 */
package com.nordaren.core.view.decoderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmSysDataDef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderRendererTest {
    private XmGlView view;
    private final VideoDecoderRenderer renderer = new VideoDecoderRenderer();
    /**
     * One width and height pair per onGlRegionSize call.
     */
    private final List<int[]> regionSizes = new ArrayList<>();
    /**
     * The flag of each PTZ play report; the JPEG test expects TRUE for its wide picture and the
     * video test false.
     */
    private final List<Boolean> imagesPlayed = new ArrayList<>();

    @Before
    public void setUp() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                view = new XmGlView(RuntimeEnvironment.getApplication(), null));
        view.setOnGlRegionChangeListener(new OnGlRegionChangeListener() {
            @Override
            public void onGlOriginRegion() {
            }

            @Override
            public void onGlRegionChange(int index, int windowPoint, int windowsPanoranicPoint, int[] showPoints,
                                         int[] panoranicPoints, float[] width, float[] height) {
            }

            @Override
            public void onGlRegionSize(int width, int height) {
                regionSizes.add(new int[]{width, height});
            }
        });
        view.setOnPtzPlayListener(imagesPlayed::add);
    }

    @After
    public void tearDown() {
        renderer.unitDecode();
        renderer.unregisterRenderTarget();
    }

    /**
     * Builds a 19 byte buffer of a four-byte tag, then width, height and a zero as big-endian
     * ints, then the red, green and blue bytes of color; the stream fields copy type, size and
     * encryptType.
     */
    private static XmSysDataDef.XmPlayStreamInfo frame(int type, int width, int height, int color, int encryptType) {
        ByteBuffer b = ByteBuffer.allocate(19);
        b.put(new byte[]{'X', 'M', 'F', '1'}).putInt(width).putInt(height).putInt(0);
        b.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color));
        XmSysDataDef.XmPlayStreamInfo info = new XmSysDataDef.XmPlayStreamInfo();
        info.buff = b.array();
        info.buffersize = info.buff.length;
        info.streamType = type;
        info.width = width;
        info.height = height;
        info.encryptType = encryptType;
        return info;
    }

    @Test
    public void softwareDecodedFrameReachesTheViewAndIsReportedOnce() {
        renderer.setCameraId(4711);
        renderer.registerRenderTarget(view.getRenderTarget(), VideoDecoderRenderer.DecoderType.VedioAndAudioDecoder);
        // Both init and start must succeed before frames are fed, and the renderer must then be
        // ready for the value 2.
        assertTrue(renderer.initDecode() && renderer.startDecode());
        assertTrue(renderer.isReadyToCallback(2));

        // A frame with encryptType 1 yields no region size, as the empty list shows.
        renderer.onPlayStreamCallback(frame(0, 640, 360, Color.RED, 1));
        assertTrue(regionSizes.isEmpty());

        // No GL surface here: hardware decode fails for the size and the software decoder takes over.
        for (int i = 0; i < 3; i++) {
            // The first of the three frames has type 0 and the next two type 1, all with
            // encryptType 0.
            renderer.onPlayStreamCallback(frame(i == 0 ? 0 : 1, 640, 360, Color.RED, 0));
        }
        assertTrue(renderer.isVedioNeedSoftDecoder(frame(1, 640, 360, Color.RED, 0)));
        // The 640 by 360 size is reported exactly once although three frames went through,
        // together with one PTZ play report of false.
        assertEquals(1, regionSizes.size());
        assertEquals(640, regionSizes.get(0)[0]);
        assertEquals(360, regionSizes.get(0)[1]);
        assertEquals(1, imagesPlayed.size());
        assertFalse(imagesPlayed.get(0));
    }

    @Test
    public void jpegPictureIsDecodedAndAWidePictureCountsAsPtzPanorama() {
        Bitmap source = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real JPEG of 400 by 100 pixels, sent as streamType 8 to a JpegDecoder target.
        source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        XmSysDataDef.XmPlayStreamInfo info = new XmSysDataDef.XmPlayStreamInfo();
        info.buff = out.toByteArray();
        info.buffersize = info.buff.length;
        info.streamType = 8;
        List<Bitmap> decoded = new ArrayList<>();
        renderer.setJpgDecodedListener(decoded::add);
        renderer.registerRenderTarget(view.getRenderTarget(), VideoDecoderRenderer.DecoderType.JpegDecoder);

        // The assertions follow at once, so the JPEG path must decode and report before
        // onPlayStreamCallback returns.
        renderer.onPlayStreamCallback(info);

        assertEquals(1, decoded.size());
        assertNotNull(decoded.get(0));
        assertEquals(400, decoded.get(0).getWidth());
        assertEquals(1, regionSizes.size());
        // The 4 to 1 picture is reported to the PTZ play listener as TRUE.
        assertEquals(Boolean.TRUE, imagesPlayed.get(0));
    }

    @Test
    public void streamRateIsReportedInKilobytesPerSecond() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        long[] rate = new long[2];
        renderer.setStreamRateListener((video, audio) -> {
            // Only the first report is recorded, so later ticks cannot overwrite it before the
            // assertions read it.
            if (reported.getCount() > 0) {
                rate[0] = video;
                rate[1] = audio;
                reported.countDown();
            }
        });
        renderer.registerRenderTarget(view.getRenderTarget(), VideoDecoderRenderer.DecoderType.VedioDecoder);
        renderer.startDecode();
        XmSysDataDef.XmPlayStreamInfo info = frame(1, 64, 64, Color.GREEN, 1);
        // Replaces the payload with 20 KiB of zeros while keeping type and size from frame; 20480
        // bytes must then report as 20 for video and 0 for audio within 3 seconds.
        info.buff = new byte[20 * 1024];
        info.buffersize = info.buff.length;
        renderer.onPlayStreamCallback(info);

        assertTrue(reported.await(3, TimeUnit.SECONDS));
        assertEquals(20, rate[0]);
        assertEquals(0, rate[1]);
    }
}
