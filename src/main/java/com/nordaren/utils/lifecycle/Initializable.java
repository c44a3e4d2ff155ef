/*
 * Lets an object report whether its set-up has finished.
 */
package com.nordaren.utils.lifecycle;

public interface Initializable {
    boolean isInitialized();
}
