/*
 * Adds nothing to CoreException except this message-only constructor.
 */
package com.nordaren.core.exception;

import com.nordaren.core.a.CoreException;

public class NotInitException extends CoreException {

    public NotInitException(String detailMessage) {
        super(detailMessage);
    }
}
