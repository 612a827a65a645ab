/*
 * Lays the cells of one week side by side and turns a tap on any cell into listener.handleClick
 * with the MonthCellDescriptor stored as that cell's tag.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A row of seven equal cells; a tap on a cell hands its MonthCellDescriptor (its tag) on. */
public class CalendarRowView extends LinearLayout implements View.OnClickListener {
    private MonthView.Listener listener;

    public CalendarRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        child.setOnClickListener(this);
        super.addView(child, index, params);
    }

    public void setListener(MonthView.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped until setListener is called, and also when the cell's tag is not a
        // MonthCellDescriptor.
        if (listener != null && v.getTag() instanceof MonthCellDescriptor) {
            listener.handleClick((MonthCellDescriptor) v.getTag());
        }
    }
}
