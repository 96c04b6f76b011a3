package com.miriria.m.ui;

import android.widget.TextView;

import com.miriria.m.model.index.Field;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The tag of every screener editor: its field, its label, the field's own pre and post DbActions,
 * the selected list position and, for date and time editors, the picked date and time.
 */
public class ScreenerTagData {

    public ArrayList<ScreenerDbStackItem> preScreenerDbStackList = new ArrayList<ScreenerDbStackItem>();
    public ArrayList<ScreenerDbStackItem> postScreenerDbStackList = new ArrayList<ScreenerDbStackItem>();
    /**
     * Position of the chosen item in a list editor; -1 when nothing is chosen.
     */
    public int listSelectedPosition = -1;

    private final TextView labelTextView;
    private Field field;

    // Date and time parts as the pickers use them (month 0-based); -1 while unset.
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hour = -1;
    private int minute = -1;

    /**
     * @param label the editor's label; null when the editor has none
     */
    public ScreenerTagData(TextView label) {
        this.labelTextView = label;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    /**
     * The label's text, or "" when there is no label.
     */
    public String getLabelCaption() {
        return labelTextView == null ? "" : labelTextView.getText().toString();
    }

    /**
     * Date and time parts from the value; null unsets them all.
     */
    public void setDateTime(Date date) {
        setDate(date);
        setTime(date);
    }

    /**
     * Year, month and day from the value; null unsets them.
     */
    public void setDate(Date date) {
        if (date == null) {
            year = month = day = -1;
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Hour and minute from the value; null unsets them.
     */
    public void setTime(Date date) {
        if (date == null) {
            hour = minute = -1;
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    /**
     * @param month 0-based, as Calendar and the pickers count
     */
    public void setDateTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    public int getYear() {
        return year;
    }

    /**
     * 0-based; -1 while unset.
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
