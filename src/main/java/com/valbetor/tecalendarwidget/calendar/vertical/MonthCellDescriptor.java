/*
 * Holds one day of a month grid. CalendarPickerView.getMonthCells builds it and MonthView binds
 * it. Date, day number, month membership, today and selectable are fixed; selected, highlighted
 * and range state can be changed afterwards.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import java.util.Date;

/** The state of one day cell of a month grid. */
public class MonthCellDescriptor {
    private final Date date;
    private final int value;
    /**
     * False for the leading and trailing days of neighbouring months that pad the grid.
     */
    private final boolean isCurrentMonth;
    private boolean isSelected;
    private final boolean isToday;
    /**
     * CalendarPickerView's tap handler ignores cells where this is false.
     */
    private final boolean isSelectable;
    private boolean isHighlighted;
    private RangeState rangeState;

    /**
     * The order of the arguments differs from the order of the fields: the day number comes after
     * highlighted, near the end.
     */
    public MonthCellDescriptor(Date date, boolean currentMonth, boolean selectable, boolean selected,
                               boolean today, boolean highlighted, int value, RangeState rangeState) {
        this.date = date;
        this.isCurrentMonth = currentMonth;
        this.isSelectable = selectable;
        this.isSelected = selected;
        this.isToday = today;
        this.isHighlighted = highlighted;
        this.value = value;
        this.rangeState = rangeState;
    }

    public Date getDate() { return date; }
    /** The day of the month. */
    public int getValue() { return value; }
    public boolean isCurrentMonth() { return isCurrentMonth; }
    public boolean isSelectable() { return isSelectable; }
    public boolean isSelected() { return isSelected; }
    /**
     * Changes only this object. Whoever draws the cell has to re-read it.
     */
    public void setSelected(boolean selected) { isSelected = selected; }
    public boolean isToday() { return isToday; }
    public boolean isHighlighted() { return isHighlighted; }
    public void setHighlighted(boolean highlighted) { isHighlighted = highlighted; }
    public RangeState getRangeState() { return rangeState; }
    public void setRangeState(RangeState rangeState) { this.rangeState = rangeState; }

    @Override
    public String toString() {
        return "MonthCellDescriptor{date=" + date + ", value=" + value + ", selected=" + isSelected + "}";
    }
}
