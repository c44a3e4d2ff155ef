/*
 * A DecoderView that also switches render models, sets the edge margin, screen band and PTZ
 * panorama, and follows the host's pause, resume and release.
 */
package com.nordaren.core.view.decoderView;

public interface IXmDecoderView extends DecoderView {
    void setOnGLModelEnableListener(OnGlModelEnableListener listener);

    void setScreenBandEnabled(boolean enabled);

    void setEdgeMargin(int margin);

    void setPTZPanoEnable(boolean enable);

    void switchModel(int model);

    void release();

    void onPause();

    void onResume();
}
