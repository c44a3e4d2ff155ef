/*
 * Verify-code check result: success, error with XmErrInfo, code missing, or code wrong.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnCheckVerifyCodeListener {
    void onSuc();

    void onErr(XmErrInfo info);

    void onCodeNotExist();

    void onCodeNotCorrect();
}
