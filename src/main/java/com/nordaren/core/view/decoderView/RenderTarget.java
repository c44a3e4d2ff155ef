/*
 * HardwareVideoDecoder asks getSurface for slot 1 or 2 and calls switchTexType(from, to) once a
 * codec on the new slot has started, and JpegDecoderImpl hands each decoded picture to setBitmap.
 * The other setters toggle encryption, FFmpeg decoding, rendering and the timeboard, and
 * setDecoder links the active Decoder.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;

import com.nordaren.core.view.decoderView.api.Decoder;

/**
 * Where decoders put their output: the Surfaces of texture types 1 and 2 for hardware decode, a
 * bitmap, file or JPEG data for still images.
 */
public interface RenderTarget {
    void setEncryption(boolean isEncryption);

    void setDecodeWithFFmpeg(boolean enable);

    void setRenderEnable(boolean enable);

    boolean switchTexType(int from, int to);

    boolean setBitmap(Bitmap bitmap);

    void disableTimeboard();

    boolean setTexturePath(String path);

    boolean setTextureData(byte[] data);

    void rebuildTextureSurface(boolean wait);

    boolean setPanoUrl(String url);

    RenderSurface getSurface(int texType);

    void setDecoder(Decoder decoder);
}
