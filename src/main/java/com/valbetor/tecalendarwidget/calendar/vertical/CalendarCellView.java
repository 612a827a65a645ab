/*
 * Holds one day of a month grid: a FrameLayout whose day text view is handed in by a
 * DayViewAdapter, plus four state values (current month, selectable, highlighted and range state).
 * The setters only store these values; nothing in this class redraws or changes drawable state
 * when they change.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/** One day cell: a frame around the day text (or an image), with its calendar state. */
public class CalendarCellView extends FrameLayout {
    /**
     * Stays null until the adapter's makeCellView sets it.
     */
    private TextView dayOfMonthTextView;
    private boolean isCurrentMonth;
    private boolean isSelectable;
    private boolean isHighlighted;
    /**
     * Starts as NONE, so a cell that is never assigned a range has no range state.
     */
    private RangeState rangeState = RangeState.NONE;

    public CalendarCellView(Context context) {
        super(context);
    }

    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getDayOfMonthTextView() {
        // Failing here, with a message, points straight at a DayViewAdapter that never set the
        // text view. CalendarGridView.setDayTextColor, for example, calls this for all 42 cells.
        if (dayOfMonthTextView == null) {
            throw new IllegalStateException("You have to setDayOfMonthTextView in your custom DayViewAdapter.");
        }
        return dayOfMonthTextView;
    }

    public void setDayOfMonthTextView(TextView textView) {
        dayOfMonthTextView = textView;
    }

    public void setCurrentMonth(boolean currentMonth) { isCurrentMonth = currentMonth; }
    public boolean isCurrentMonth() { return isCurrentMonth; }
    public void setSelectable(boolean selectable) { isSelectable = selectable; }
    public boolean isSelectable() { return isSelectable; }
    public void setHighlighted(boolean highlighted) { isHighlighted = highlighted; }
    public boolean isHighlighted() { return isHighlighted; }
    public void setRangeState(RangeState state) { rangeState = state; }
    public RangeState getRangeState() { return rangeState; }
}
