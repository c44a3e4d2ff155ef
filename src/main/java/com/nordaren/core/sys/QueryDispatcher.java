/*
 * Holds only an empty nested Callback interface, with no methods or state.
 */
package com.nordaren.core.sys;

public class QueryDispatcher {

    public interface Callback {
    }
}
