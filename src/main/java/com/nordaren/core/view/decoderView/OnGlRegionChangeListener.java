/*
 * Callbacks for the GL region: back to origin, a change with its points and sizes, and the frame
 * size, which XmGlView sends on each play's first sized frame.
 */
package com.nordaren.core.view.decoderView;

public interface OnGlRegionChangeListener {
    void onGlOriginRegion();

    void onGlRegionChange(int index, int windowPoint, int windowsPanoranicPoint, int[] showPoints,
                          int[] panoranicPoints, float[] width, float[] height);

    void onGlRegionSize(int width, int height);
}
