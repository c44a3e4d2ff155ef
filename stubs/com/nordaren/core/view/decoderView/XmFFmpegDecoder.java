// Stand-in for the native FFmpeg software decoder (XmFFmpegDecoder of the native SDK): decodes the stand-in camera's
// frame format ("XMF1", int width, int height, int seq, then R, G, B of the picture) into a Bitmap for the render target.
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordaren.core.model.XmSysDataDef;

import java.nio.ByteBuffer;

public class XmFFmpegDecoder implements SoftwareDecoder {
    private static final int HEADER_SIZE = 16;
    private static final int MAGIC = ('X' << 24) | ('M' << 16) | ('F' << 8) | '1';

    private RenderTarget renderTarget;
    private Bitmap frame;
    private boolean running;
    private boolean paused;
    private int status;

    public XmFFmpegDecoder(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    @Override
    public synchronized boolean initDecode() {
        status = 0;
        paused = false;
        return true;
    }

    @Override
    public synchronized boolean startDecode() {
        running = true;
        return true;
    }

    @Override
    public synchronized boolean pauseDecode(boolean pause) {
        paused = pause;
        return true;
    }

    /**
     * True only when a running decoder was stopped.
     */
    @Override
    public synchronized boolean stopDecode() {
        boolean wasRunning = running;
        running = false;
        return wasRunning;
    }

    @Override
    public synchronized boolean unitDecode() {
        running = false;
        renderTarget = null;
        frame = null;
        return true;
    }

    @Override
    public synchronized int getStatus() {
        return status;
    }

    @Override
    public synchronized boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo) {
        if (!running || paused || renderTarget == null) {
            return false;
        }
        byte[] data = streamInfo.buff;
        int size = data == null ? 0 : (streamInfo.buffersize > 0 ? Math.min(streamInfo.buffersize, data.length) : data.length);
        if (size < HEADER_SIZE + 3) {
            status = 1;
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(data, 0, HEADER_SIZE);
        if (header.getInt() != MAGIC) {
            status = 1;
            return false;
        }
        int width = header.getInt();
        int height = header.getInt();
        if (width <= 0 || height <= 0) {
            status = 1;
            return false;
        }
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        frame.eraseColor(Color.rgb(data[HEADER_SIZE] & 0xff, data[HEADER_SIZE + 1] & 0xff, data[HEADER_SIZE + 2] & 0xff));
        status = 0;
        renderTarget.setBitmap(frame);
        return true;
    }
}
