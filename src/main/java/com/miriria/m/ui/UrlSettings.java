package com.miriria.m.ui;

import android.net.Uri;

import com.miriria.m.ImageColorMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Capture settings carried by the URL of an external call. Each getter takes the value the
 * preferences give and returns the URL's value instead when the URL has a valid one. Parameter
 * names are matched case-insensitively; booleans are true/false/1/0, colour modes COLOR, GRAY or
 * BW in any case.
 */
public class UrlSettings {

    private static final String CAM_DESKEW = "camDeskew";
    private static final String PHO_DESKEW = "phoDeskew";
    private static final String CAM_AUTO_DESKEW = "camAutoDeskew";
    private static final String PHO_AUTO_DESKEW = "phoAutoDeskew";
    private static final String CAM_FILTERING = "camFiltering";
    private static final String PHO_FILTERING = "phoFiltering";
    private static final String CAM_COLOR_MODE = "camColorMode";
    private static final String PHO_COLOR_MODE = "phoColorMode";
    private static final String JOB = "job";
    private static final String POPUP_CALLER = "popupCaller";

    /**
     * Query parameters keyed by lower-case name; the first value of a repeated name wins.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    public UrlSettings(Uri uri) {
        if (uri == null || uri.isOpaque()) {
            return;
        }
        for (String name : uri.getQueryParameterNames()) {
            String key = name.toLowerCase(Locale.US);
            if (!params.containsKey(key)) {
                params.put(key, uri.getQueryParameter(name));
            }
        }
    }

    private String getParam(String name) {
        String value = params.get(name.toLowerCase(Locale.US));
        return value == null ? null : value.trim();
    }

    private boolean getBoolean(String name, boolean defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    private String getColorMode(String name, String defaultValue) {
        String value = getParam(name);
        if (value == null) {
            return defaultValue;
        }
        value = value.toUpperCase(Locale.US);
        return ImageColorMode.valueOf(value, null) == null ? defaultValue : value;
    }

    public boolean getCamDeskew(boolean defaultValue) {
        return getBoolean(CAM_DESKEW, defaultValue);
    }

    public boolean getPhoDeskew(boolean defaultValue) {
        return getBoolean(PHO_DESKEW, defaultValue);
    }

    public boolean getCamAutoDeskew(boolean defaultValue) {
        return getBoolean(CAM_AUTO_DESKEW, defaultValue);
    }

    public boolean getPhoAutoDeskew(boolean defaultValue) {
        return getBoolean(PHO_AUTO_DESKEW, defaultValue);
    }

    public boolean getCamFiltering(boolean defaultValue) {
        return getBoolean(CAM_FILTERING, defaultValue);
    }

    public boolean getPhoFiltering(boolean defaultValue) {
        return getBoolean(PHO_FILTERING, defaultValue);
    }

    public String getCamColorMode(String defaultValue) {
        return getColorMode(CAM_COLOR_MODE, defaultValue);
    }

    public String getPhoColorMode(String defaultValue) {
        return getColorMode(PHO_COLOR_MODE, defaultValue);
    }

    /**
     * The job to capture for, by name or uuid; null when the URL names none.
     */
    public String getJob() {
        String value = getParam(JOB);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Whether the calling app is brought back when the capture ends; false by default.
     */
    public boolean getPopupCaller() {
        return getBoolean(POPUP_CALLER, false);
    }
}
