/*
 * Turns connection-related error codes into a short toast message and reports them as handled. Any
 * other code returns false, so another handler in a composite can still take it.
 */
package com.pelrelio.base.error;

import android.content.Context;

import com.pelrelio.R;
import com.nordaren.utils.ToastUtils;

/**
 * <p>
 * 未连接
 *
 */
public class ConnectionErrorHandler implements ErrorCallback {
    public ConnectionErrorHandler(Context context) {
        this.context = context;
    }

    Context context;
    @Override
    public boolean handleError(int cameraId, int error) {
        // Starts as true so each matched case only has to show its toast; only the default branch
        // clears it.
        boolean bHandled = true;
        switch (error) {
            case 11501:
            case 11507:
                ToastUtils.showShort(context, R.string.mgr_not_connect);
                break;
            case 11502:
            case 11503:
                ToastUtils.showShort(context, R.string.communication_failed);
                break;

            // These codes show the same communication-failed message as 11502 and 11503.
            case 12000:
            case 12001:
            case 12002:
            case 12003:
                ToastUtils.showShort(context, R.string.communication_failed);
                break;

            // This is the only code that shows the timeout message.
            case 15000:
                ToastUtils.showShort(context, R.string.connect_timeout);
                break;

            default:
                bHandled = false;
                break;
        }
        return bHandled;
    }
}
