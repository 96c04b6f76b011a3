package com.miriria.m.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers shared by the screens.
 */
public class ViewUtils {

    /**
     * The device's date and time formats; MainActivity sets them at start.
     */
    public static SimpleDateFormat sdfDate;
    public static SimpleDateFormat sdfTime;

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Only the time for a moment of today, only the date for any other day.
     */
    public static String formatDateOrTime(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return today ? sdfTime.format(date) : sdfDate.format(date);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Enables or disables the view and, for a ViewGroup, every view inside it.
     */
    public static void disableEnableControls(boolean enable, View view) {
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableEnableControls(enable, group.getChildAt(i));
            }
        }
    }

    /**
     * Enables or disables the button; a disabled button shows its icon in grey.
     */
    public static void setImageButtonEnabled(boolean enabled, ImageButton button) {
        button.setEnabled(enabled);
        Drawable icon = button.getDrawable();
        if (icon != null) {
            icon.mutate();
            if (enabled) {
                icon.clearColorFilter();
            } else {
                icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * View.generateViewId for API levels below 17: a new id, unique in this process, that
     * cannot clash with the ids aapt generates (those are 0x7f......).
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
