/*
 * A Decoder for audio packets: decode takes one XmPlayStreamInfo and returns a boolean, audio
 * output can be switched on or off, and isReady and isAudioDecoding report state.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.api.Decoder;

public interface AudioDecoder extends Decoder {
    boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo);

    boolean isAudioDecoding();

    void setAudioEnable(boolean enable);

    boolean isReady();
}
