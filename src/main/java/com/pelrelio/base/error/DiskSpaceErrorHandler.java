/*
 * Shows a low-disk-space toast only for error 600010 and returns true for it. Every other code,
 * and the camera id, is ignored and the result is false, so a composite can keep looking.
 */
package com.pelrelio.base.error;

import android.content.Context;

import com.pelrelio.R;
import com.nordaren.utils.ToastUtils;

/**
 * <p>
 * 磁盘空间错误Handler
 *
 */
public class DiskSpaceErrorHandler implements ErrorCallback {
    public DiskSpaceErrorHandler(Context context) {
        this.context = context;
    }

    Context context;
    @Override
    public boolean handleError(int cameraId, int error) {
        boolean bHandled = false;
        if ((error == 600010)) {
            ToastUtils.showShort(context, R.string.diskspace_is_not_enough);
            bHandled = true;
        }
        return bHandled;
    }
}
