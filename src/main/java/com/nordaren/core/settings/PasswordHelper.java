/*
 * Derives a default password as the lowercase hex MD5 of a seed built from the username and, for
 * most versions, the device uuid.
 */
package com.nordaren.core.settings;

import com.nordaren.core.model.XmDevice;

import java.security.MessageDigest;

public class PasswordHelper {

    /**
     * The default password for security version 1, the version a default encryption is set with.
     */
    public static String makeDefaultPsw(String username, XmDevice device) {
        return generateDefaultPsw(1, username, device);
    }

    /**
     * Version 0, or no device, seeds with the name alone; later versions add the device uuid.
     */
    public static String generateDefaultPsw(int securityVersion, String username, XmDevice device) {
        String seed = (securityVersion == 0 || device == null) ? username : username + device.getmUuid();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, so each of the 16 digest bytes becomes two hex digits.
                // For example, -1 gives ff and 10 gives 0a, making 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure returns the seed itself instead of a hash. This includes a null username
            // at version 0, where the seed is null and null is returned.
            return seed;
        }
    }
}
