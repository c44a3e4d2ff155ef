/*
 * Callback contract for a player stream: a readiness check per packet type, a per-stream choice of
 * soft decoding, and delivery of each packet, all returning boolean.
 */
package com.nordaren.core.view.decoderView.stream;

import com.nordaren.core.model.XmSysDataDef;

/**
 * The stream callback handed to the native side: it asks isReadyToCallback for a packet type
 * before delivering each packet to onPlayStreamCallback.
 */
public interface DecoderControl {
    boolean isReadyToCallback(int streamType);

    boolean isVedioNeedSoftDecoder(XmSysDataDef.XmPlayStreamInfo streamInfo);

    boolean onPlayStreamCallback(XmSysDataDef.XmPlayStreamInfo streamInfo);
}
