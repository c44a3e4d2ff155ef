/*
 * stopped is volatile and never reset, so after stopDecode or unitDecode every later decodeJpeg
 * returns null and a new instance is needed. No method is synchronized, so decodeJpeg copies
 * renderTarget to a local and checks stopped again after the slow BitmapFactory call; a stop that
 * lands mid-decode keeps that picture off the target, though the Bitmap is still returned.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.utils.log.Logger2;

/**
 * Decodes JPEG packets with BitmapFactory and shows each picture on the render target.
 */
public class JpegDecoderImpl implements JpegDecoder {
    private RenderTarget renderTarget;
    private volatile boolean stopped;

    public JpegDecoderImpl(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    /**
     * Returns null when the packet holds no decodable JPEG or the decoder was stopped.
     */
    @Override
    public Bitmap decodeJpeg(XmSysDataDef.XmPlayStreamInfo streamInfo) {
        if (stopped || streamInfo.buff == null) {
            return null;
        }
        // A positive buffersize is capped at the array length, and 0 or less means the whole
        // array. Example: buffersize 5000 with a 4096-byte buff decodes 4096 bytes.
        int length = streamInfo.buffersize > 0 ? Math.min(streamInfo.buffersize, streamInfo.buff.length) : streamInfo.buff.length;
        Bitmap bitmap = BitmapFactory.decodeByteArray(streamInfo.buff, 0, length);
        if (bitmap == null) {
            Logger2.log("JpegDecoder", "jpeg not decoded, size " + length);
            return null;
        }
        RenderTarget target = renderTarget;
        if (target != null && !stopped) {
            target.setBitmap(bitmap);
        }
        return bitmap;
    }

    @Override
    public boolean stopDecode() {
        stopped = true;
        return true;
    }

    @Override
    public boolean unitDecode() {
        stopped = true;
        renderTarget = null;
        return true;
    }
}
