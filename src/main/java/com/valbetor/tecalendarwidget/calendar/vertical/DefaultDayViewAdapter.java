/*
 * Fills each day cell with one full-size TextView and registers it with the cell as its
 * day-of-month text.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valbetor.tecalendarwidget.R;

/** Puts one day text, styled CalendarCell.CalendarDate, in each cell. */
public class DefaultDayViewAdapter implements DayViewAdapter {
    @Override
    public void makeCellView(CalendarCellView parent) {
        TextView textView = new TextView(new ContextThemeWrapper(parent.getContext(), R.style.CalendarCell_CalendarDate));
        // The text takes its drawable state from the cell, so a style that changes with state
        // follows the cell being pressed or selected.
        textView.setDuplicateParentStateEnabled(true);
        parent.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.setDayOfMonthTextView(textView);
    }
}
