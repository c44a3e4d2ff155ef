package com.nordaren.core.view.decoderView.api;

/**
 * A stream callback that is also the decoder the render target drives.
 */
public interface DecoderControl extends com.nordaren.core.view.decoderView.stream.DecoderControl, Decoder {
}
