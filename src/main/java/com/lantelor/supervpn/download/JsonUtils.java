/*
 * Thin wrappers over org.json's opt methods that also accept a null JSONObject, so callers can
 * read through nested objects without checking each level for null.
 */
package com.lantelor.supervpn.download;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads: a null object or a missing key gives the default.
 */
public class JsonUtils {

    public static int optInt(JSONObject json, String key, int defaultValue) {
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static long optLong(JSONObject json, String key) {
        // A missing key or a null json gives 0L.
        return json == null ? 0L : json.optLong(key);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        // false for a null json as well as for a missing key.
        return json != null && json.optBoolean(key);
    }

    public static JSONObject optJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray optJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    /**
     * Null for a missing key or a JSON null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is checked first because optString alone turns a JSON null into the text "null"
        // and a missing key into "".
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Never null: "" where optString gives null.
     */
    public static String optStringSafe(JSONObject json, String key) {
        String value = optString(json, key);
        return value == null ? "" : value;
    }
}
