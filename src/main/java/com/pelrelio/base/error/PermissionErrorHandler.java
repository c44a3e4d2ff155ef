/*
 * Reacts only to error 40002, showing a no-permission toast and returning true. The camera id is
 * ignored, and every other code returns false so later handlers can try it.
 */
package com.pelrelio.base.error;

import android.content.Context;

import com.pelrelio.R;
import com.nordaren.utils.ToastUtils;

/**
 * <p>
 * 无此权限
 *
 */
public class PermissionErrorHandler implements ErrorCallback {
    Context context;
    public PermissionErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleError(int cameraId, int error) {
        boolean bHandled = false;
        if (error == 40002) {
            ToastUtils.showShort(context, R.string.you_do_not_have_this_permission);
            bHandled = true;
        }
        return bHandled;
    }
}
