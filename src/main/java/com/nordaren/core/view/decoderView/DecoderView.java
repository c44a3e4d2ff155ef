/*
 * Supplies the RenderTarget that decoders write into, and takes an OnPtzCtrlListener.
 */
package com.nordaren.core.view.decoderView;

/**
 * A view a play controller decodes into.
 */
public interface DecoderView {
    void setOnPtzCtrlListener(OnPtzCtrlListener listener);

    RenderTarget getRenderTarget();
}
