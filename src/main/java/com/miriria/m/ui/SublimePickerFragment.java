package com.miriria.m.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Dialog that picks a date and/or a time. The arguments hold the SublimeOptions under
 * "SUBLIME_OPTIONS" and the starting values under "year", "month" (0-based), "day", "hour" and
 * "minute"; a missing or negative value starts from now. The active pickers are shown one after
 * the other, the options' picker to show first. OK on the last one reports the values to the
 * Callback, Cancel or Back reports onCancelled; either way the dialog closes.
 */
public class SublimePickerFragment extends DialogFragment {

    public interface Callback {
        void onCancelled();

        /**
         * @param monthOfYear 0-based
         * @param hourOfDay -1, like minute, when the time picker was not active
         */
        void onDateTimeRecurrenceSet(int year, int monthOfYear, int dayOfMonth,
                                     int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                     String recurrenceRule);
    }

    private Callback mCallback;
    private SublimeOptions mOptions;

    private int mYear, mMonth, mDay, mHour, mMinute;
    private boolean mDateShown = false;
    private boolean mTimeShown = false;

    private FrameLayout mPickerContainer;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mOptions = args.getParcelable("SUBLIME_OPTIONS");
        if (mOptions == null) {
            mOptions = new SublimeOptions();
        }
        Calendar now = Calendar.getInstance();
        mYear = valueOrNow(args.getInt("year", -1), now.get(Calendar.YEAR));
        mMonth = valueOrNow(args.getInt("month", -1), now.get(Calendar.MONTH));
        mDay = valueOrNow(args.getInt("day", -1), now.get(Calendar.DAY_OF_MONTH));
        mHour = valueOrNow(args.getInt("hour", -1), now.get(Calendar.HOUR_OF_DAY));
        mMinute = valueOrNow(args.getInt("minute", -1), now.get(Calendar.MINUTE));

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        mPickerContainer = new FrameLayout(getActivity());
        root.addView(mPickerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCancelled();
                }
                dismiss();
            }
        });
        Button ok = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        showNextPicker();
        return root;
    }

    private static int valueOrNow(int value, int nowValue) {
        return value < 0 ? nowValue : value;
    }

    private boolean dateToShow() {
        return mOptions.isDatePickerActive() && !mDateShown;
    }

    private boolean timeToShow() {
        return mOptions.isTimePickerActive() && !mTimeShown;
    }

    /**
     * Shows the next active picker not shown yet, the options' picker to show first. Returns
     * false when all have been shown.
     */
    private boolean showNextPicker() {
        boolean timeFirst = mOptions.getPickerToShow() == SublimeOptions.Picker.TIME_PICKER;
        if (timeToShow() && (timeFirst || !dateToShow())) {
            showTimePicker();
            return true;
        }
        if (dateToShow()) {
            showDatePicker();
            return true;
        }
        return false;
    }

    private void showDatePicker() {
        mDateShown = true;
        mPickerContainer.removeAllViews();
        mTimePicker = null;
        mDatePicker = new DatePicker(getActivity());
        mDatePicker.init(mYear, mMonth, mDay, null);
        mPickerContainer.addView(mDatePicker);
    }

    @SuppressWarnings("deprecation")
    private void showTimePicker() {
        mTimeShown = true;
        mPickerContainer.removeAllViews();
        mDatePicker = null;
        mTimePicker = new TimePicker(getActivity());
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        mTimePicker.setCurrentHour(mHour);
        mTimePicker.setCurrentMinute(mMinute);
        mPickerContainer.addView(mTimePicker);
    }

    /**
     * Keeps the values of the picker on screen, then goes on to the next picker or reports.
     */
    @SuppressWarnings("deprecation")
    private void onOkClick() {
        if (mDatePicker != null) {
            mYear = mDatePicker.getYear();
            mMonth = mDatePicker.getMonth();
            mDay = mDatePicker.getDayOfMonth();
        }
        if (mTimePicker != null) {
            mHour = mTimePicker.getCurrentHour();
            mMinute = mTimePicker.getCurrentMinute();
        }
        if (showNextPicker()) {
            return;
        }
        boolean withTime = mOptions.isTimePickerActive();
        if (mCallback != null) {
            mCallback.onDateTimeRecurrenceSet(mYear, mMonth, mDay,
                    withTime ? mHour : -1, withTime ? mMinute : -1,
                    SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
        }
        dismiss();
    }

    /**
     * Back or a touch outside closes the dialog as Cancel does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }
}
