/*
 * Each call parses the whole text again, so reading several members parses it several times.
 */
package com.nordaren.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one member of a JSON object text; a missing member or bad text gives null.
 */
public class JsonUtils {
    public static JSONArray getJsonArray(String json, String key) {
        try {
            // optJSONArray also gives null when the member exists but is not an array;
            // optJSONObject below does the same for objects.
            return new JSONObject(json).optJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getJsonObject(String json, String key) {
        try {
            return new JSONObject(json).optJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(String json, String key) {
        try {
            JSONObject o = new JSONObject(json);
            // has is checked first, so a missing key returns null directly instead of going
            // through the catch.
            return o.has(key) ? o.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
