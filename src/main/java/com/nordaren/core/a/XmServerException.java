/*
 * Checked exception whose only content is the detail message passed to Exception.
 */
package com.nordaren.core.a;

public class XmServerException extends Exception {

    public XmServerException(String detailMessage) {
        super(detailMessage);
    }
}
