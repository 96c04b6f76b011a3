/*
 * Checks the settings screen as a logged-in user reaches it from the main list's menu.
 * openFromTheMenu logs in the demo user, clicks the Settings item, follows the started intent into
 * SettingsActivity and returns the ListView of its PreferenceFragment. position, preference and
 * click then find and tap rows by preference key. Assertions read values back through AppContext,
 * so they check what the rest of the app sees, not only the widgets.
 */
package com.miriria.m.ui;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miriria.m.AppContext;
import com.miriria.m.ImageColorMode;
import com.miriria.m.R;
import com.miriria.m.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every key the list must contain; the first test fails naming the key that has no row.
     */
    static final String[] KEYS = {"want_deskew", "accept_auto_deskew", "show_filtering_screen", "image_color_mode",
            "picture_size", "preview_edge_detect", "capture_sounds_audible", "enter_camera_capture",
            "verify_invalid_indexing", "upload_wifi_only"};

    @Before
    public void newProcess() throws Exception {
        StandIn.newProcess();
    }

    @Test
    public void settingsFromTheMenuShowEveryPreferenceAndAChangeIsReadBack() throws Exception {
        ListView list = openFromTheMenu();
        for (String key : KEYS) assertTrue(key, position(list, key) >= 0);

        click(list, "upload_wifi_only");
        click(list, "enter_camera_capture");
        // ListView children are only the rows on screen, so the adapter position is shifted by the
        // first visible one to reach the row view holding the colour mode buttons.
        View colorModes = list.getChildAt(position(list, "image_color_mode") - list.getFirstVisiblePosition());
        colorModes.findViewById(R.id.btn_bw).performClick();
        assertTrue(colorModes.findViewById(R.id.btn_bw).isSelected());

        assertTrue(AppContext.getUploadWiFiOnly());
        // The tap toggled this preference away from its default of true, which the next test
        // asserts.
        assertFalse(AppContext.getEnterCameraCapture());
        assertEquals(ImageColorMode.BW, AppContext.getImageColorModeToUse(true));
    }

    @Test
    public void openingTheSettingsKeepsTheDefaultsTheCodeUses() throws Exception {
        openFromTheMenu();                         // the screen writes its defaults
        assertTrue(AppContext.getWantDeskewToUse(true));
        assertTrue(AppContext.getAcceptAutoDeskewToUse(true));
        assertFalse(AppContext.getShowFilteringScreenToUse(true));
        assertEquals(ImageColorMode.COLOR, AppContext.getImageColorModeToUse(true));
        assertTrue(AppContext.getPrefPreviewEdgeDetect());
        assertTrue(AppContext.getPrefCaptureSoundsAudible());
        assertTrue(AppContext.getEnterCameraCapture());
        assertTrue(AppContext.getVerifyInvalidIndex());
        assertFalse(AppContext.getUploadWiFiOnly());
    }

    @Test
    public void pictureSizesListTheCamerasLargeSizesLargestFirst() throws Exception {
        ListView list = openFromTheMenu();
        ListPreference size = (ListPreference) preference(list, "picture_size");
        assertFalse(size.isEnabled());             // the camera has not told its sizes yet

        // Four sizes as the camera reports them. The expected entries drop 640x480 and sort by
        // pixel count: 4000x3000 is 12,000,000 pixels, shown as 12.0M with ratio 4:3, and 1280x720
        // is 921,600, shown as 0.9M.
        AppContext.getPreferences().edit().putStringSet(AppContext.PREF_SUPPORTED_PICTURE_SIZES,
                new HashSet<>(Arrays.asList("640x480", "1920x1080", "4000x3000", "1280x720"))).commit();
        // Reopened so the new screen reads the stored set when it builds its preferences.
        list = openFromTheMenu();
        size = (ListPreference) preference(list, "picture_size");
        assertTrue(size.isEnabled());
        assertArrayEquals(new String[]{"12.0M - 4000x3000 (4:3)", "2.0M - 1920x1080 (16:9)", "0.9M - 1280x720 (16:9)"},
                size.getEntries());
        // Index 1 is the 16:9 1920x1080 entry; the stored value is the bare size string, not the
        // label.
        size.setValueIndex(1);
        assertEquals("1920x1080", AppContext.getPreferences().getString(AppContext.PREF_PICTURE_SIZE, ""));
    }

    /** Logged in, the list's menu Settings opens the settings screen; its preference list. */
    static ListView openFromTheMenu() throws Exception {
        StandIn.loginDemo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity names itself in this extra as the activity the settings screen was started
        // from.
        assertEquals("MAIN", next.getStringExtra(AppContext.PREVIOUS_ACTIVITY_CLASS));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().visible().get();
        // Runs posted main-thread work so the fragment's list has its adapter before it is read.
        ShadowLooper.idleMainLooper();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /**
     * Linear scan of the adapter by preference key, returning -1 when no row has that key; the
     * adapter holds every row, not only the visible ones.
     */
    static int position(ListView list, String key) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (key.equals(((Preference) a.getItem(i)).getKey())) return i;
        }
        return -1;
    }

    static Preference preference(ListView list, String key) {
        return (Preference) list.getAdapter().getItem(position(list, key));
    }

    /** The user taps the preference's row. */
    static void click(ListView list, String key) {
        int i = position(list, key);
        // getView builds a fresh row view to pass as the clicked view, and the looper is idled so
        // the preference's change handlers run before the assertions.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }
}
