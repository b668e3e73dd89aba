/*
 * String checks that accept null: null counts as empty, and two nulls count as equal.
 */
package com.elbelor.sdk.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        // Whitespace counts as content, so " " is not empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Two nulls are the same; a null and a string are not.
     */
    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isDifferent(String a, String b) {
        return !isSame(a, b);
    }
}
