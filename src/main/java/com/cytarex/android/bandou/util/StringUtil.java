/*
 * Null-safe emptiness test; whitespace such as " " does not count as empty.
 */
package com.cytarex.android.bandou.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
