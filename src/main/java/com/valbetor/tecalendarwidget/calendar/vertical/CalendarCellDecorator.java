package com.valbetor.tecalendarwidget.calendar.vertical;

import java.util.Date;

// decorate CalendarCellView according to the selected Date.
public interface CalendarCellDecorator {
  /**
   * Runs last for each non-image cell in MonthView.init, after text, colours and selection state
   * are set, so it can override any of them.
   */
  void decorate(CalendarCellView cellView, Date date);
}
