/*
 * Turns one request into a result, either a success or an error.
 */
package com.nordaren.utils.task;

public interface RequestHandler {
    NetResult handle(NetResult.NetRequest request);
}
