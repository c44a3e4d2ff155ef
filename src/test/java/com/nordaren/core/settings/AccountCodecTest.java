/*
 * Checks that AccountCodec.encode turns a name with spaces, +, @, &, = and a non-ASCII character
 * into only [A-Za-z0-9%._*+-], that AccountUtils.decodeUsername restores the name, and that
 * AccountUtils.encodeUsername gives the same encoding.
 */
package com.nordaren.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.helper.AccountUtils;

import org.junit.Test;

public class AccountCodecTest {

    @Test
    public void encodedNamesAreFormSafeAndDecodeBack() {
        String name = "Ann Lee+1@mail.example&x=\u5f20";
        String encoded = AccountCodec.encode(name);
        assertTrue(encoded.matches("[A-Za-z0-9%._*+-]+"));
        assertEquals(name, AccountUtils.decodeUsername(encoded));
        assertEquals(AccountUtils.encodeUsername(name), encoded);
    }
}
