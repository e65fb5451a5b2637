/*
 * Reads optional fields from a JSONObject and returns null, false, 0 or 0.0 when the key is absent
 * instead of throwing. A key that is present but holds the wrong type still raises JSONException
 * from the underlying getter, which each method passes on to its caller.
 */
package com.bridemex.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONArray getJsonArray(JSONObject root, String name) throws JSONException {
        return root.has(name)?root.getJSONArray(name):null;
    }

    public static String getString(JSONObject root, String name) throws JSONException {
        return root.has(name)?root.getString(name):null;
    }

    public static boolean getBoolean(JSONObject root, String name) throws JSONException {
        return root.has(name)?root.getBoolean(name):false;
    }

    public static int getInt(JSONObject root, String name) throws JSONException {
        return root.has(name)?root.getInt(name):0;
    }

    public static double getDouble(JSONObject root, String name) throws JSONException {
        return root.has(name)?root.getDouble(name):0.0;
    }
}
