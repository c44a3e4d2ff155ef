/*
 * Checked exception that carries only a detail message and no cause.
 */
package com.nordaren.core.a;

/**
 * core内部异常
 */
public class CoreException extends Exception {

    public CoreException(String detailMessage) {
        super(detailMessage);
    }
}
