package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * STAND-IN: replaces SublimeOptions of the SublimePicker library
 * (com.appeaser.sublimepickerlibrary 1.x), which no Maven repository serves. Only the members
 * the app calls: which pickers are active and which one opens first. The picking itself is done
 * by com.miriria.m.ui.SublimePickerFragment with the platform DatePicker and TimePicker.
 */
public class SublimeOptions implements Parcelable {

    /**
     * The picker shown first.
     */
    public enum Picker {
        DATE_PICKER, TIME_PICKER
    }

    // Bits of setDisplayOptions.
    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;

    private int mDisplayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;
    private Picker mPickerToShow = Picker.DATE_PICKER;

    public SublimeOptions() {
    }

    /**
     * @param displayOptions ACTIVATE_DATE_PICKER and/or ACTIVATE_TIME_PICKER
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        mDisplayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        mPickerToShow = picker;
        return this;
    }

    public Picker getPickerToShow() {
        return mPickerToShow;
    }

    public boolean isDatePickerActive() {
        return (mDisplayOptions & ACTIVATE_DATE_PICKER) == ACTIVATE_DATE_PICKER;
    }

    public boolean isTimePickerActive() {
        return (mDisplayOptions & ACTIVATE_TIME_PICKER) == ACTIVATE_TIME_PICKER;
    }

    private SublimeOptions(Parcel in) {
        mDisplayOptions = in.readInt();
        mPickerToShow = Picker.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDisplayOptions);
        dest.writeString(mPickerToShow.name());
    }

    public static final Parcelable.Creator<SublimeOptions> CREATOR = new Parcelable.Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
