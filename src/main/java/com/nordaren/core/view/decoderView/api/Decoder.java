/*
 * Decoder lifecycle: init, start, pause by flag, stop, unitDecode; each returns boolean.
 */
package com.nordaren.core.view.decoderView.api;

public interface Decoder {
    boolean initDecode();

    boolean startDecode();

    boolean pauseDecode(boolean pause);

    boolean stopDecode();

    boolean unitDecode();
}
