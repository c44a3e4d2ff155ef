/*
 * Declares no methods, so it adds no contract to the types that implement it.
 */
package com.nordaren.core.sysInterface;

public interface IXmTalkManager {
}
