/*
 * Decodes one JPEG packet to a Bitmap; stopDecode and unitDecode end decoding.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;

import com.nordaren.core.model.XmSysDataDef;

public interface JpegDecoder {
    Bitmap decodeJpeg(XmSysDataDef.XmPlayStreamInfo streamInfo);

    boolean stopDecode();

    boolean unitDecode();
}
