/*
 * Delegates username encoding to AccountUtils.encodeUsername and returns its result unchanged.
 */
package com.nordaren.core.settings;

import com.nordaren.core.helper.AccountUtils;

public class AccountCodec {

    public static String encode(String name) {
        return AccountUtils.encodeUsername(name);
    }
}
