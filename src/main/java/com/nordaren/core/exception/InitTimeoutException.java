/*
 * CoreException subclass with no state beyond the message given to super.
 */
package com.nordaren.core.exception;

import com.nordaren.core.a.CoreException;

public class InitTimeoutException extends CoreException {

    public InitTimeoutException(String detailMessage) {
        super(detailMessage);
    }
}
