/*
 * Declares account operations. Every one except the time-limit listener setter takes a username
 * plus the inputs it needs, reports through a listener and returns a boolean. Passwords can be
 * reset either by old password or by verify code.
 */
package com.nordaren.core.sysInterface;

public interface IXmAccountManager {
    void setOnVerifyCodeTimeLimitListener(OnXmVerifyCodeTimeLimitListener listener);

    boolean xmCheckAccountExist(String userName, OnXmListener<Boolean> listener);

    boolean xmCheckVerifyCode(String userName, String verifyCode, OnCheckVerifyCodeListener listener);

    boolean xmGetVerifycode(String userName, OnXmSimpleListener listener);

    boolean xmRegisterAccount(String userName, String verifyCode, String psw, OnXmSimpleListener listener);

    boolean xmResetPswByOldPsw(String userName, String oldPsw, String newPsw, OnXmSimpleListener listener);

    boolean xmResetPswByVerifycode(String userName, String verifyCode, String newPsw, OnXmSimpleListener listener);
}
