package com.valbetor.tecalendarwidget.calendar.vertical;

/** Responsible for handling configuring a day cell view. */
public interface DayViewAdapter {

  /** Change the state of {@code cellView} given the specified properties. */
  void makeCellView(CalendarCellView cellView);
}
