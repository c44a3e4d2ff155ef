/*
 * Callbacks of a PTZ run: position updates, each sub-picture as a Bitmap together with its JPEG
 * bytes, errors, security events, the end of picture fetching, and the path passed when union
 * ends.
 */
package com.nordaren.core.sysInterface;

import android.graphics.Bitmap;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmSecurityEvent;

public interface OnPTZProcessListener {
    void onGetPTZPos(int position);

    void onGetPTZSubPicture(Bitmap bitmap, byte[] jpgData);

    void onPTZError(XmErrInfo info);

    void onPictureFetchOver();

    void onSecurityEventCb(XmSecurityEvent event);

    void onUnionOver(String path);
}
