package com.etsmart.util;

/**
 * Stand-in for the etsmart utility library's StringUtils (not served by any registry): the two
 * null-safe checks the app calls.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
