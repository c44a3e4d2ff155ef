/*
 * A Decoder that takes one video packet per decode call and returns whether it accepted it.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.api.Decoder;

public interface VideoDecoder extends Decoder {
    boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo);
}
