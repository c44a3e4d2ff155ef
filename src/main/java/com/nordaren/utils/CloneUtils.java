/*
 * Deep copy by delegating to CopyUtils; null on failure.
 */
package com.nordaren.utils;

public class CloneUtils {
    public static <T> T deepClone(T obj) {
        return CopyUtils.copy(obj);
    }
}
