/*
 * Handles only error 40003: it logs the current call stack, shows a feature-not-supported toast
 * and returns true. Every other code returns false without any side effect.
 */
package com.pelrelio.base.error;

import android.content.Context;

import com.pelrelio.R;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

/**
 * <p>
 * 设备不支持此功能
 *
 */
public class FeatureUnsupportedErrorHandler implements ErrorCallback {
    Context context;
    public FeatureUnsupportedErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleError(int cameraId, int error) {
        boolean bHandled = false;
        if (error == 40003) {
            // The call stack is added to the log line so it shows which caller raised the
            // unsupported-feature error.
            Logger2.info("AAAAAEEEEE", "==FeatureErrHandler==  this_device_does_not_support_this_feature" + Logger2.getCallStack());
            ToastUtils.showShort(context, R.string.this_device_does_not_support_this_feature);
            bHandled = true;
        }
        return bHandled;
    }
}
