/*
 * Walks the pull events once, keeping the item being filled, its depth and the name of the current
 * child element. setField converts text by the target field's type through reflection, and
 * findField searches the class chain for the field.
 */
package com.nordaren.utils.xml;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of objects from an XML asset. Each item element (itemTag, or with null every child
 * of the root) becomes one new instance of cls; its attributes and the text of its child elements
 * go into the fields of the same name.
 */
public class XmlParser {

    public static <T> List<T> parseList(Context context, String assetName, Class<T> cls, String itemTag)
            throws Exception {
        List<T> list = new ArrayList<>();
        // try-with-resources closes the asset stream even when parsing or reflection throws; every
        // exception propagates to the caller.
        try (InputStream in = context.getAssets().open(assetName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            T item = null;
            int itemDepth = 0;
            String field = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    // Applies only when no item is open. With itemTag null, depth 2 means a direct
                    // child of the root, which is at depth 1; otherwise any element named itemTag
                    // at any depth starts an item.
                    boolean isItem = item == null && (itemTag == null ? parser.getDepth() == 2
                            : itemTag.equals(parser.getName()));
                    if (isItem) {
                        // cls needs a no-argument constructor that this call can reach.
                        item = cls.getDeclaredConstructor().newInstance();
                        itemDepth = parser.getDepth();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            setField(item, parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    } else if (item != null) {
                        // Any element nested inside the item, at any depth, becomes the current
                        // field name.
                        field = parser.getName();
                    }
                } else if (ev == XmlPullParser.TEXT && item != null && field != null) {
                    // Whitespace between child elements arrives while field is null and is
                    // skipped.
                    setField(item, field, parser.getText().trim());
                } else if (ev == XmlPullParser.END_TAG && item != null) {
                    // Closing the item's own depth completes it; closing a child only clears
                    // field.
                    if (parser.getDepth() == itemDepth) {
                        list.add(item);
                        item = null;
                    }
                    field = null;
                }
            }
        }
        return list;
    }

    /**
     * Unknown names are skipped, and types other than String, int, long and boolean (or their
     * wrappers) stay unset. Boolean text other than "true" in any case gives false. A non-numeric
     * int or long value throws NumberFormatException, which ends the whole parse.
     */
    private static void setField(Object obj, String name, String value) throws Exception {
        Field f = findField(obj.getClass(), name);
        if (f == null) {
            return;
        }
        f.setAccessible(true);
        Class<?> t = f.getType();
        if (t == String.class) {
            f.set(obj, value);
        } else if (t == int.class || t == Integer.class) {
            f.set(obj, Integer.valueOf(value));
        } else if (t == long.class || t == Long.class) {
            f.set(obj, Long.valueOf(value));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(obj, Boolean.valueOf(value));
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Matches names ignoring case and checks subclass fields before superclass fields;
                // Object itself is not searched.
                if (f.getName().equalsIgnoreCase(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
