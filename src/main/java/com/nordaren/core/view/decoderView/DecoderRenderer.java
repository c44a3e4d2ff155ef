package com.nordaren.core.view.decoderView;

/**
 * Names the decoder sets a play controller asks for when it attaches a view.
 */
public final class DecoderRenderer {
    private DecoderRenderer() {
    }

    public enum DecoderType {
        VedioDecoder,
        AudioDecoder,
        VedioAndAudioDecoder,
        JpegDecoder,
        AllDecoder
    }
}
