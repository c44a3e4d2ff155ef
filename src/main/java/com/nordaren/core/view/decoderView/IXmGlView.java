/*
 * A DecoderView with a region-change listener, a render stop and lifecycle calls.
 */
package com.nordaren.core.view.decoderView;

public interface IXmGlView extends DecoderView {
    void setOnGlRegionChangeListener(OnGlRegionChangeListener listener);

    void stopRender();

    void release();

    void onPause();

    void onResume();
}
