package com.valbetor.tecalendarwidget.calendar.vertical;

/** Where a cell stands in a selected range: not in one, or its first, a middle or its last day. */
public enum RangeState {
    NONE, FIRST, MIDDLE, LAST
}
