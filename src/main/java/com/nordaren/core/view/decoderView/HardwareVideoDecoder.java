/*
 * Call order: initDecode clears the pause flag and startDecode sets started. Until then, while
 * paused, after unitDecode drops the render target, or for a packet with no buffer, decode returns
 * false and takes nothing. Every public method is synchronized on the instance, so stop or unit
 * never releases the codec in the middle of a packet. Each decode call feeds at most one packet,
 * then drains every ready output buffer to the Surface on the same thread, so no separate output
 * loop exists.
 */
package com.nordaren.core.view.decoderView;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.utils.log.Logger2;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 packets with MediaCodec straight into a Surface of the render target. Each new
 * frame size configures a codec on the other texture slot, so the old picture stays until the new
 * one arrives. A size that cannot be decoded, or no Surface to decode into, is reported to the
 * StreamSink.
 */
public class HardwareVideoDecoder implements VideoDecoder {
    private static final String MIME = "video/avc";
    /**
     * decode waits up to 10000 µs (10 ms) for a free input buffer, otherwise it drops the packet.
     */
    private static final long INPUT_TIMEOUT_US = 10000L;

    private RenderTarget renderTarget;
    private final StreamSink sink;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private RenderSurface surface;
    private int width;
    private int height;
    /**
     * Texture slot the current codec writes to: 0 before the first configure, then 1 and 2 in
     * turn.
     */
    private int texType;
    private boolean started;
    private boolean paused;
    /**
     * Packets queued since the last configure; it drives the presentation time stamps.
     */
    private long frameIndex;

    public HardwareVideoDecoder(RenderTarget renderTarget, StreamSink sink) {
        this.renderTarget = renderTarget;
        this.sink = sink;
    }

    @Override
    public synchronized boolean initDecode() {
        paused = false;
        return true;
    }

    @Override
    public synchronized boolean startDecode() {
        started = true;
        return true;
    }

    @Override
    public synchronized boolean pauseDecode(boolean pause) {
        // Pausing keeps the codec and its slot; packets are refused until resume, after which the
        // same codec takes the next packet, key frame or not.
        paused = pause;
        return true;
    }

    /**
     * True only when a running decoder was stopped.
     */
    @Override
    public synchronized boolean stopDecode() {
        boolean wasRunning = started;
        started = false;
        releaseCodec();
        return wasRunning;
    }

    @Override
    public synchronized boolean unitDecode() {
        started = false;
        releaseCodec();
        // With renderTarget null, decode always returns false afterwards; initDecode and
        // startDecode do not restore it.
        renderTarget = null;
        return true;
    }

    @Override
    public synchronized boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo) {
        if (!started || paused || renderTarget == null || streamInfo.buff == null) {
            return false;
        }
        // releaseCodec clears surface together with codec, so testing codec first keeps
        // surface.isInvalid() from running on null. A size change, or an invalidated slot Surface,
        // forces a new codec.
        if (codec == null || surface.isInvalid() || streamInfo.width != width || streamInfo.height != height) {
            // A new codec needs an I-frame to start from.
            if (streamInfo.streamType != 0) {
                return false;
            }
            // A failed configure leaves codec null, so the next key frame tries again, and the
            // sink hears of each failed size.
            if (!configure(streamInfo.width, streamInfo.height)) {
                sink.onDecodeFailure(streamInfo.width, streamInfo.height);
                return false;
            }
        }
        try {
            int inputIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = codec.getInputBuffer(inputIndex);
                // A positive buffersize wins, otherwise the whole array is used; either way the
                // copy is capped at the input capacity, so an oversized packet is cut rather than
                // rejected. Example: buffersize 0, a 120000-byte buff and a capacity of 100000
                // queue 100000 bytes.
                int size = Math.min(streamInfo.buffersize > 0 ? streamInfo.buffersize : streamInfo.buff.length, input.capacity());
                // Resets position to 0 and limit to capacity, so put starts at the front whatever
                // the buffer held before.
                input.clear();
                input.put(streamInfo.buff, 0, size);
                // Time stamps step 40000 µs per packet from zero after each configure, a steady 25
                // fps clock; the third packet gets 2*40000 = 80000.
                codec.queueInputBuffer(inputIndex, 0, size, frameIndex++ * 40000L,
                        streamInfo.streamType == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
            int outputIndex;
            // Output is polled with a zero timeout; format-changed and buffers-changed notices
            // keep the loop going, and any other negative code, such as INFO_TRY_AGAIN_LATER, ends
            // it.
            while ((outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0)) >= 0
                    || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (outputIndex >= 0) {
                    // Passing true renders the frame to the configured Surface and hands the
                    // buffer back to the codec.
                    codec.releaseOutputBuffer(outputIndex, true);
                }
            }
            // True means the packet was queued, even if no frame has come out yet.
            return inputIndex >= 0;
        } catch (Exception e) {
            Logger2.log("HardwareDecoder", "decode failed " + width + "x" + height + ": " + e);
            releaseCodec();
            sink.onDecodeFailure(streamInfo.width, streamInfo.height);
            return false;
        }
    }

    private boolean configure(int width, int height) {
        // Releasing first means at most one codec exists; if the slot check below fails, the
        // decoder is left without one.
        releaseCodec();
        // From 0 (never configured) or 2 the next slot is 1, and from 1 it is 2.
        int nextTexType = texType == 1 ? 2 : 1;
        RenderSurface next = renderTarget.getSurface(nextTexType);
        if (next == null || next.isInvalid() || next.getSurface() == null) {
            Logger2.log("HardwareDecoder", "no surface for texture type " + nextTexType);
            return false;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            codec = MediaCodec.createDecoderByType(MIME);
            codec.configure(format, next.getSurface(), null, 0);
            codec.start();
        } catch (Exception e) {
            Logger2.log("HardwareDecoder", "configure failed " + width + "x" + height + ": " + e);
            releaseCodec();
            return false;
        }
        // The target switches from the old slot to the new one only after codec.start succeeded;
        // on the first configure the old slot is 0.
        renderTarget.switchTexType(texType, nextTexType);
        texType = nextTexType;
        surface = next;
        this.width = width;
        this.height = height;
        frameIndex = 0;
        return true;
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                // stop can throw on a codec already in an error state; the error is logged and
                // release still runs.
                codec.stop();
            } catch (Exception e) {
                Logger2.log("HardwareDecoder", "stop: " + e);
            }
            codec.release();
            codec = null;
        }
        surface = null;
    }
}
