/*
 * Date and time editor that opens a SublimePickerFragment instead of taking typed text. popup
 * seeds the picker with the year, month, day, hour and minute held in the editor's
 * ScreenerTagData, and limits it to date, time or both. The callback writes the chosen moment back
 * to that tag data and sets the editor's text, formatted for the field type and screen locale. It
 * then moves focus to the next field. The owner context must be a FragmentActivity.
 */
package com.miriria.m.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Screener Dialogs. User will select date and time (just time or just date is also accepted)
 */

public class ScreenerDateTimeDialog extends ScreenerDialog {

    private ScreenerTagData screenerTagData;
    private boolean showDate;
    private boolean showTime;
    private EditText editText;
    private Screener screener;

    public ScreenerDateTimeDialog(Screener ownerScreener, String label, boolean showDate, boolean showTime) {
        super(ownerScreener, label);
        this.screener = ownerScreener;
        this.showDate = showDate;
        this.showTime = showTime;
    }

    /**
     * Opens the date and/or time picker for the clicked field
     * @param tv EditText that user clicked on
     */
    @Override
    void popup(EditText tv) {
        // The editor and tag data are kept in fields because the callback acts on whichever editor
        // opened the picker last.
        editText = tv;
        screenerTagData = (ScreenerTagData)tv.getTag();
        SublimePickerFragment pickerFrag = new SublimePickerFragment();
        pickerFrag.setCallback(mFragmentCallback);

        // Options
        SublimeOptions options = getOptions();

        Bundle bundle = new Bundle();
        bundle.putInt("year", screenerTagData.getYear());
        bundle.putInt("month", screenerTagData.getMonth());
        bundle.putInt("day", screenerTagData.getDay());
        bundle.putInt("hour", screenerTagData.getHour());
        bundle.putInt("minute", screenerTagData.getMinute());
        bundle.putParcelable("SUBLIME_OPTIONS", options);
        pickerFrag.setArguments(bundle);
        pickerFrag.setStyle(SublimePickerFragment.STYLE_NO_FRAME, 0);
        pickerFrag.show(((FragmentActivity)screener.ownerContext).getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    SublimePickerFragment.Callback mFragmentCallback = new SublimePickerFragment.Callback() {
        // Cancelling changes nothing, and the field keeps its text.
        @Override
        public void onCancelled() {
        }

        @Override
        public void onDateTimeRecurrenceSet(int year, int monthOfYear,
                int dayOfMonth,
                int hourOfDay, int minute,
                SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                String recurrenceRule) {
            // A negative hour or minute, such as -1, is stored as 0, so the time falls back to
            // 00:00.
            if(hourOfDay < 0) {
                hourOfDay = 0;
            }
            if(minute < 0) {
                minute = 0;
            }
            screenerTagData.setDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minute);
            Calendar c = Calendar.getInstance();
            // Calendar.set takes monthOfYear unchanged, as a zero-based month. It forces seconds
            // to 0 but keeps the current milliseconds from getInstance.
            c.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, 0);
            editText.setText(screener.getDateString(screenerTagData.getField().getType(), c.getTime()));
            screener.gotoNextField(editText);
        }
    };

    private SublimeOptions getOptions() {

        SublimeOptions options = new SublimeOptions();

        // Time-only mode opens straight on the time picker. Date-only mode and date-and-time mode
        // keep the default picker and differ only in which pickers are activated.
        if(!showDate && showTime) {
            options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
        }
        {
            int displayOptions = 0;
            if(showDate) {
                displayOptions |= SublimeOptions.ACTIVATE_DATE_PICKER;
            }
            if(showTime) {
                displayOptions |= SublimeOptions.ACTIVATE_TIME_PICKER;
            }
            options.setDisplayOptions(displayOptions);
        }
        return options;
    }
}
