/*
 * Single-method callback receiving an error id and code, returning a boolean.
 */
package com.pelrelio.base.error;

public interface ErrorCallback {
    boolean handleError(int errId, int errCode);
}
