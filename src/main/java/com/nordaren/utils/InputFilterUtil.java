/*
 * Android InputFilter implementations: one caps the text at a UTF-8 byte budget, the other removes
 * characters from a fixed set. Both follow the InputFilter rule that null accepts the inserted
 * text unchanged and a returned sequence replaces it.
 */
package com.nordaren.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.StandardCharsets;

public class InputFilterUtil {

    /**
     * Keeps the text within maxBytes UTF-8 bytes, cutting the inserted part where needed.
     */
    public static class ByteLengthFilter implements InputFilter {
        private final int maxBytes;

        public ByteLengthFilter(int maxBytes) {
            this.maxBytes = maxBytes;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The text that stays: dest with the replaced range dstart..dend taken out.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            // Bytes left for the insertion; zero or negative when the kept text already fills the
            // budget, so nothing is inserted.
            int room = maxBytes - kept.getBytes(StandardCharsets.UTF_8).length;
            StringBuilder b = new StringBuilder();
            for (int i = start; i < end; ) {
                // A surrogate pair is measured and copied as one unit, so a 4-byte emoji is never
                // cut in half.
                int n = Character.isHighSurrogate(source.charAt(i)) && i + 1 < end
                        && Character.isLowSurrogate(source.charAt(i + 1)) ? 2 : 1;
                int len = source.subSequence(i, i + n).toString().getBytes(StandardCharsets.UTF_8).length;
                // Stops at the first unit that does not fit: with maxBytes 10 and 8 bytes kept,
                // inserting "é!" keeps "é" (2 bytes) and drops "!".
                if (len > room) {
                    break;
                }
                room -= len;
                b.append(source, i, i + n);
                i += n;
            }
            return b.length() == end - start ? null : b.toString();
        }
    }

    /**
     * Drops every inserted character found in the given set.
     */
    public static class SpecialCharFilter implements InputFilter {
        private final String chars;

        public SpecialCharFilter(String chars) {
            this.chars = chars;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder b = new StringBuilder();
            for (int i = start; i < end; i++) {
                // Each char is checked on its own against chars.
                if (chars.indexOf(source.charAt(i)) < 0) {
                    b.append(source.charAt(i));
                }
            }
            return b.length() == end - start ? null : b.toString();
        }
    }
}
