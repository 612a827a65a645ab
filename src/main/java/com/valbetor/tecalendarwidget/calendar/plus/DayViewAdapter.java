/*
 * Contract for filling an empty calendar cell view with its child views.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

public interface DayViewAdapter {

    void makeCellView(CalendarCellView parent);
}
