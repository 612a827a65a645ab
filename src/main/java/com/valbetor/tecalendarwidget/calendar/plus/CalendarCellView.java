package com.valbetor.tecalendarwidget.calendar.plus;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One day cell of the month grid: a vertical stack of the day text and its labels. */
public class CalendarCellView extends LinearLayout {
    private TextView dayOfMonthTextView;

    public CalendarCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TextView getDayOfMonthTextView() {
        return dayOfMonthTextView;
    }

    public void setDayOfMonthTextView(TextView textView) {
        dayOfMonthTextView = textView;
    }
}
