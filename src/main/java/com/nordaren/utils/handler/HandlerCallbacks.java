/*
 * Holds Callback, which only re-exposes LooperHandler.Callback under this class's name.
 */
package com.nordaren.utils.handler;

public class HandlerCallbacks {

    public interface Callback<T> extends LooperHandler.Callback<T> {
    }
}
