/*
 * Names three image color modes and parses a name, falling back to a default when it doesn't
 * match.
 */
package com.miriria.m;

public enum ImageColorMode {
    COLOR,
    GRAY,
    BW;

    public static ImageColorMode valueOf(String value, ImageColorMode defaultValue) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }


}
