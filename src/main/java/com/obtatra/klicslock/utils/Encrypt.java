/*
 * Static helpers that hash text to MD5 hex and reorder a JSON array of objects by one integer
 * field.
 */
package com.obtatra.klicslock.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Encrypt {

    /**
     * MD5 of the UTF-8 text as lower-case hex.
     */
    public static String getMD5(String str) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
                // The mask maps a signed byte to 0..255, so each byte prints as exactly two
                // digits: -1 gives ff and 10 gives 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new array ordered by the integer field key, ascending; equal values keep their order.
     */
    public static JSONArray sortJsonArrayByKey(JSONArray array, final String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // optInt yields 0 for a missing or non-numeric field, so values 3, missing, 1 sort
                // as missing, 1, 3.
                return Integer.compare(a.optInt(key), b.optInt(key));
            }
        });
        return new JSONArray(list);
    }
}
