/*
 * Start result: audio support, definition and play id on success, or XmErrInfo on failure.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnXmStartResultListener {
    void onStartSuc(boolean isSupportAudio, int definition, int playId);

    void onStartErr(XmErrInfo info);
}
