/*
 * Sets or clears a security password, and sets a camera's owner account.
 */
package com.nordaren.core.sysInterface;

public interface IXmSecurityPlayCtrl {
    void setSecurityPsw(String psw);

    boolean setOwnerAccount(int cameraId, String username);

    void clearSecurityPsw();
}
