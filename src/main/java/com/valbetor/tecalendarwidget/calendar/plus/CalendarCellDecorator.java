/*
 * Callback contract for styling one calendar cell view for a given date.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

import java.util.Date;

public interface CalendarCellDecorator {
    void decorate(CalendarCellView cellView, Date date);
}
