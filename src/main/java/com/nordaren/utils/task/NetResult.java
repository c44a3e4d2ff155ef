/*
 * success() and failure() each return a fresh, empty NetSuccess or NetError object; NetRequest is
 * an empty request type.
 */
package com.nordaren.utils.task;

public class NetResult {

    public static NetResult success() {
        return new NetSuccess();
    }

    public static NetResult failure() {
        return new NetError();
    }

    public static class NetSuccess extends NetResult {
    }

    public static class NetError extends NetResult {
    }

    public static class NetRequest {
    }
}
