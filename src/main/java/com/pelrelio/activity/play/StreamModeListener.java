/*
 * Callbacks for a stream mode change chosen in the play controls, or its error.
 */
package com.pelrelio.activity.play;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmStreamMode;

public interface StreamModeListener {
    void onModeChanged(XmStreamMode newMode);

    void onError(XmErrInfo err);
}
