/*
 * Subclass of CoreException that only passes its detail message upward.
 */
package com.nordaren.core.exception;

import com.nordaren.core.a.CoreException;

public class AccountLoggedInException extends CoreException {

    public AccountLoggedInException(String detailMessage) {
        super(detailMessage);
    }
}
