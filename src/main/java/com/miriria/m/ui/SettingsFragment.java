package com.miriria.m.ui;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.miriria.m.AppContext;
import com.miriria.m.util.CameraUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint("ValidFragment")
public class SettingsFragment extends PreferenceFragment {
    private int xmlId;

    public static final SettingsFragment newInstance(int xmlId) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.xmlId = xmlId;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("xmlId", xmlId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            xmlId = savedInstanceState.getInt("xmlId");
        }

        addPreferencesFromResource(xmlId);

        // Filling in the picture size select control is a bit complicated.
        ListPreference pictureSize = (ListPreference) findPreference(AppContext.PREF_PICTURE_SIZE);
        pictureSize.setSummary("%s");
        Set<String> availableSizes = AppContext.getPreferences().getStringSet(AppContext.PREF_SUPPORTED_PICTURE_SIZES, null);
        pictureSize.setEnabled(availableSizes != null);

        // We only display picture sizes over 0.5 megapixels, largest first.
        if (availableSizes != null) {
            TreeSet<String> sorted_picture_sizes = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    Point point1 = CameraUtil.cameraSizeStringToPoint(lhs);
                    Point point2 = CameraUtil.cameraSizeStringToPoint(rhs);

                    int diff = -(point1.x * point1.y) + point2.x * point2.y;
                    // Sizes with the same pixel count are kept apart, or the set would drop one.
                    return diff != 0 ? diff : lhs.compareTo(rhs);
                }
            });

            sorted_picture_sizes.addAll(availableSizes);

            // Build arrays of 'strings' and string keys to be used when creating the
            // ListControl.
            List<String> entries = new ArrayList<String>();
            List<String> entry_values = new ArrayList<String>();

            for (String photoSizeString : sorted_picture_sizes) {
                Point photoSize = CameraUtil.cameraSizeStringToPoint(photoSizeString);
                if (photoSize.x * photoSize.y > 5000.0 * 100.0) {
                    entry_values.add(photoSizeString);
                    entries.add(stringifyPictureSize(photoSize));
                }
            }

            pictureSize.setEntries(entries.toArray(new String[0]));
            pictureSize.setEntryValues(entry_values.toArray(new String[0]));
            pictureSize.setDefaultValue(AppContext.getPreferences().getString(AppContext.PREF_PICTURE_SIZE, ""));
        }
    }

    private static float R4to3 = 4.0f / 3.0f;
    private static float R16to9 = 16.0f / 9.0f;
    private static float R16to10 = 16.0f / 10.0f;
    private static float R3to2 = 3.0f / 2.0f;
    private static float R17to10 = 17.0f / 10.0f;
    private static float R5to3 = 5.0f / 3.0f;
    private static float R6to5 = 6.0f / 5.0f;

    /**
     * Produces a 'pretty' representation of the given picture size.
     * @param photo_size the picture size
     * @return a description of the photo size including the photo's aspect ratio
     */
    private static String stringifyPictureSize(Point photo_size) {
        float aspect_ratio = (float) photo_size.x / (float) photo_size.y;

        // A known ratio within 0.01 is shown as a fraction, anything else with 1 decimal place.
        String aspect_ratio_string =
                        Math.abs(aspect_ratio - R4to3) < 0.01f ? "4:3" :
                  Math.abs(aspect_ratio - R16to9) < 0.01f ? "16:9" :
                   Math.abs(aspect_ratio - R16to10) < 0.01f ? "16:10" :
                    Math.abs(aspect_ratio - R3to2) < 0.01f ? "3:2" :
                     Math.abs(aspect_ratio - R17to10) < 0.01f ? "17:10" :
                      Math.abs(aspect_ratio - R5to3) < 0.01f ? "5:3" :
                       Math.abs(aspect_ratio - R6to5) < 0.01f ? "6:5" : String.format("%.1f:1", aspect_ratio);

        return String.format("%.1fM - %dx%d (%s)", photo_size.x * photo_size.y / 100000 / 10.0f, photo_size.x, photo_size.y, aspect_ratio_string);
    }
}
