package com.miriria.m.util;

/**
 * Small string helpers.
 */
public class Utils {

    /**
     * The string with its first character in upper case; null and "" are returned unchanged.
     */
    public static String toUpperCaseFirstLetter(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
