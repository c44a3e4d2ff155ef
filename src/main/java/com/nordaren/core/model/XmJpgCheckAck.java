/*
 * Carries the result of a JPEG check: a pass flag, an error code and a security version, all
 * mutable through setters and false or zero until set.
 */
package com.nordaren.core.model;

public class XmJpgCheckAck {
    private boolean checkRet;
    private int decriptErrCode;
    private int securityVersion;

    public boolean isCheckRet() {
        return checkRet;
    }

    public void setCheckRet(boolean checkRet) {
        this.checkRet = checkRet;
    }

    public int getDecriptErrCode() {
        return decriptErrCode;
    }

    public void setDecriptErrCode(int decriptErrCode) {
        this.decriptErrCode = decriptErrCode;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    public void setSecurityVersion(int securityVersion) {
        this.securityVersion = securityVersion;
    }
}
