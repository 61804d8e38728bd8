/*
 * Email check: name, @, dotted domain ending in two or more letters; null gives false.
 */
package com.obtatra.klicslock.utils;

import java.util.regex.Pattern;

public class Validate {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }
}
