/*
 * Static helpers that percent-encode and decode user names as UTF-8 and read the language code of
 * the context's current locale.
 */
package com.nordaren.core.helper;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class AccountUtils {

    /**
     * Usernames and names go to the platform URL-encoded as UTF-8.
     */
    public static String encodeUsername(String username) {
        try {
            // Spaces become plus signs and reserved characters become percent escapes, so "a b@c"
            // turns into "a+b%40c".
            return URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch returns the input unchanged only if
            // that charset lookup ever fails.
            return username;
        }
    }

    public static String decodeUsername(String username) {
        try {
            // Plus signs decode back to spaces. A malformed escape such as "%4" throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return username;
        }
    }

    public static String getLocaleLang(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
