/*
 * HardwareVideoDecoder reports here each frame size it could not configure or decode.
 */
package com.nordaren.core.view.decoderView;

public interface StreamSink {
    void onDecodeFailure(int width, int height);
}
