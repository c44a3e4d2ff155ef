/*
 * Serializes the object to an in-memory byte array and reads it back, which yields a new object
 * graph. Every object reachable from it must be Serializable.
 */
package com.nordaren.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copy through serialization; null in, or an object that cannot be serialized, gives null.
 */
public class CopyUtils {
    @SuppressWarnings("unchecked")
    public static <T> T copy(T obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            // Closing flushes the buffered data before the bytes are taken.
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            return (T) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
