/*
 * Holds one month of a calendar, built by CalendarPickerView.validateAndUpdate and read back when
 * a month view is bound or scrolled to.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import java.util.Date;

/** One month shown by a calendar: month (0-11), year, its first day and its title. */
public class MonthDescriptor {
    /**
     * Zero-based, like Calendar.MONTH, which scrollToDate compares it with.
     */
    private final int month;
    private final int year;
    private final Date date;
    private final String label;

    public MonthDescriptor(int month, int year, Date date, String label) {
        this.month = month;
        this.year = year;
        this.date = date;
        this.label = label;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The month title, already formatted with the picker's month-name format.
     */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "MonthDescriptor{label=" + label + ", month=" + month + ", year=" + year + "}";
    }
}
