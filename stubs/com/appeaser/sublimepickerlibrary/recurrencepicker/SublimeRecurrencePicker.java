package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * STAND-IN: replaces SublimeRecurrencePicker of the SublimePicker library
 * (com.appeaser.sublimepickerlibrary 1.x), which no Maven repository serves. Only its
 * RecurrenceOption enum is used, in the picker callback; the app never picks a recurrence, so
 * the one option it reports is DOES_NOT_REPEAT.
 */
public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }
}
