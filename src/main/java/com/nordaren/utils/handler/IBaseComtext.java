/*
 * Lets an owner report whether it is alive; LooperHandler drops messages while it is not.
 */
package com.nordaren.utils.handler;

public interface IBaseComtext {
    boolean isAlive();
}
