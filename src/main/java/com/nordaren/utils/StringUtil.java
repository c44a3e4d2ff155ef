/*
 * String checks and helpers: regex validators that all return false on null, plus small name and
 * splitting helpers that mostly map null to "" or an empty list.
 */
package com.nordaren.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * An optional leading plus, then 6 to 15 digits with no spaces or dashes.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{6,15}$");
    private static final Pattern SIX_DIGITS = Pattern.compile("^\\d{6}$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,20}$");
    /**
     * Matches any char other than a letter, digit, underscore, hyphen or space; Java's \w is
     * ASCII-only here, so accented or CJK letters count as special.
     */
    private static final Pattern SPECIAL = Pattern.compile("[^\\w\\- ]");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isSixDigitCode(String s) {
        return s != null && SIX_DIGITS.matcher(s).matches();
    }

    /**
     * 6 to 20 printable ASCII characters without spaces.
     */
    public static boolean isPasswordValid(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }

    public static boolean hasSuffix(String path, String suffix) {
        // Case-insensitive suffix match.
        return path != null && suffix != null && path.toLowerCase().endsWith(suffix.toLowerCase());
    }

    /**
     * The index-th "_"-separated part of a file name (extension dropped), "" when there is none.
     */
    public static String getSegment(String name, int index) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".nomedia" whole; "cam_20_x.mp4" with index 1
        // gives "20".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String[] parts = base.split("_");
        return index >= 0 && index < parts.length ? parts[index] : "";
    }

    /**
     * Shortens a long name to its first 12 characters followed by "...".
     */
    public static String formatName(String name) {
        if (name == null) {
            return "";
        }
        // The result is at most 15 characters.
        return name.length() > 12 ? name.substring(0, 12) + "..." : name;
    }

    /**
     * Removes every match of the regex from the text.
     */
    public static String filterText(String text, String regex) {
        // regex is a Java regular expression and is removed at every match.
        return text == null ? null : text.replaceAll(regex, "");
    }

    public static boolean containsSpecialChar(String s) {
        return s != null && SPECIAL.matcher(s).find();
    }

    public static List<String> split(String s, char sep) {
        List<String> list = new ArrayList<>();
        if (s == null) {
            return list;
        }
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                list.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // Empty parts are kept, unlike String.split: "a,,b," gives [a, , b, ], and "" gives one
        // empty string.
        list.add(s.substring(start));
        return list;
    }
}
