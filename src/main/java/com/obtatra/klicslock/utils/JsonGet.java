/*
 * Reads single values from a JSONObject without throwing. Each getter starts from a default, 0 for
 * ints and an empty string for text, and replaces it only when the key is present and not JSON
 * null. On a JSONException it prints the error and returns the default. getUStr also passes the
 * text through ComUtils.unicodeToString.
 */
package com.obtatra.klicslock.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {
    public static int getInt(JSONObject data, String key) {
        int value = 0;
        try {
            // getInt accepts numeric strings such as "5", but text such as "abc" throws and leaves
            // the result at 0.
            if (!data.isNull(key)) value = data.getInt(key);
        } catch (JSONException e) {
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return value;
    }

    public static String getStr(JSONObject data, String key) {
        String value = "";
        try {
            if (!data.isNull(key)) value = data.getString(key);
        } catch (JSONException e) {
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return value;
    }

    public static String getUStr(JSONObject data, String key) {
        String value = "";
        try {
            if (!data.isNull(key))
                value = ComUtils.unicodeToString(data.getString(key));
        } catch (JSONException e) {
            System.out.print(e.toString());
            e.printStackTrace();
        }
        return value;
    }
}
