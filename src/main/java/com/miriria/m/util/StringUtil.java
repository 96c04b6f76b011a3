package com.miriria.m.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Returns null for null or "", otherwise the argument itself.
     */
    public static String nullIfEmpty(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }
}
