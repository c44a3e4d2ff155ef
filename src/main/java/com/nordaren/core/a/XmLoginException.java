/*
 * Checked exception that holds only a detail message and adds nothing else.
 */
package com.nordaren.core.a;

public class XmLoginException extends Exception {

    public XmLoginException(String detailMessage) {
        super(detailMessage);
    }
}
