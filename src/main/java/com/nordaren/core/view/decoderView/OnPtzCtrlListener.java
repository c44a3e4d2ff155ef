/*
 * XmGlView sends onPTZMoveBy for drags and onPTZMoveTo for double taps, both as view fractions.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.Xm3DPoint;

public interface OnPtzCtrlListener {
    void onPTZVideo(Xm3DPoint point);

    void onPTZMoveBy(Xm3DPoint point);

    void onPTZMoveTo(Xm3DPoint point);
}
