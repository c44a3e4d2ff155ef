/*
 * A Decoder fed one packet per decode call; after each call, getStatus tells whether that packet
 * failed.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.api.Decoder;

public interface SoftwareDecoder extends Decoder {
    boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo);

    /**
     * 1 while the last packet could not be decoded.
     */
    int getStatus();
}
