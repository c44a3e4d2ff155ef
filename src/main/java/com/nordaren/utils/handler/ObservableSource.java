/*
 * Lets a source report whether it has started.
 */
package com.nordaren.utils.handler;

public interface ObservableSource {
    boolean isStarted();
}
