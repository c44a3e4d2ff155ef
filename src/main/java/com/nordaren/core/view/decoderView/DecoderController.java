/*
 * Lets a DecoderControl be set as the stream callback.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.view.decoderView.stream.DecoderControl;

public interface DecoderController {
    void setStreamCallback(DecoderControl callback);
}
