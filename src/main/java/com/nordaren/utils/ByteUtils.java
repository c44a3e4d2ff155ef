/*
 * UTF-8 encoding helper that maps null to an empty array.
 */
package com.nordaren.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtils {
    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }
}
