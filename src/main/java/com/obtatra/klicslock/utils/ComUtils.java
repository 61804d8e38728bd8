package com.obtatra.klicslock.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ComUtils {

    public static boolean StrIsEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Turns each \\uXXXX escape in the text into its character; other text stays as it is.
     */
    public static String unicodeToString(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
                try {
                    sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            sb.append(str.charAt(i++));
        }
        return sb.toString();
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimen.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Formats epoch milliseconds as local date and time, e.g. 2026-12-17 09:40.
     */
    public static String transformDate(long time) {
        // Uses the default locale and time zone of the device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
