/*
 * Lays out a month as a vertical stack. The constructor builds a header of seven weekday names,
 * starting from the locale's first day of the week, and six week rows of seven empty
 * CalendarCellViews. The setters loop over the header or over all 42 cells. Cells stay empty until
 * setDayViewAdapter fills them, so setDayTextColor before then throws from getDayOfMonthTextView.
 * setNumRows hides unused weeks, and dispatchDraw draws a divider along the top of each visible
 * week row once the children are drawn.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbetor.tecalendarwidget.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The grid of a month: child 0 is the weekday header row, children 1 to 6 are week rows of seven
 * CalendarCellViews, each VerticalCalendarWidget.lineHeight tall, with divider lines between rows.
 */
public class CalendarGridView extends LinearLayout {
    private final Paint dividerPaint = new Paint();
    /**
     * Limits how many rows dispatchDraw draws dividers for.
     */
    private int numRows = 6;

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        CalendarRowView header = new CalendarRowView(context);
        // The day-name pattern comes from a resource and is formatted with the Chinese locale.
        SimpleDateFormat dayName = new SimpleDateFormat(context.getString(R.string.day_name_format), Locale.CHINA);
        Calendar day = Calendar.getInstance();
        // Moves to the first day of the current week, so with Sunday first the header starts on
        // Sunday.
        day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
        for (int c = 0; c < 7; c++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(dayName.format(day.getTime()));
            day.add(Calendar.DATE, 1);
            header.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int r = 0; r < 6; r++) {
            CalendarRowView row = new CalendarRowView(context);
            for (int c = 0; c < 7; c++) {
                row.addView(new CalendarCellView(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            // The height is read from the static lineHeight when the row is built.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, VerticalCalendarWidget.lineHeight));
        }
    }

    /**
     * Index 0 is the header and 1 to 6 are weeks; the cast relies on the child order the
     * constructor creates.
     */
    private CalendarRowView row(int i) {
        return (CalendarRowView) getChildAt(i);
    }

    /** Weeks past numRows are hidden. */
    public void setNumRows(int numRows) {
        this.numRows = numRows;
        for (int r = 1; r <= 6; r++) {
            // Reapplies the static lineHeight, so a changed value takes effect on the next layout.
            row(r).getLayoutParams().height = VerticalCalendarWidget.lineHeight;
            // numRows 5 hides row 6; numRows 0 hides every week row.
            row(r).setVisibility(r <= numRows ? VISIBLE : GONE);
        }
        requestLayout();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setDayViewAdapter(DayViewAdapter adapter) {
        for (int r = 1; r <= 6; r++) {
            for (int c = 0; c < 7; c++) {
                CalendarCellView cell = (CalendarCellView) row(r).getChildAt(c);
                // Old content is removed first, so calling this again replaces the cell views
                // instead of adding to them.
                cell.removeAllViews();
                adapter.makeCellView(cell);
            }
        }
    }

    public void setDayBackground(int resId) {
        for (int r = 1; r <= 6; r++) {
            // Covers all 42 cells, including those in hidden rows.
            for (int c = 0; c < 7; c++) row(r).getChildAt(c).setBackgroundResource(resId);
        }
    }

    /**
     * resId names a colour state list, so the day text can change colour with the cell's state.
     */
    public void setDayTextColor(int resId) {
        for (int r = 1; r <= 6; r++) {
            for (int c = 0; c < 7; c++) {
                ((CalendarCellView) row(r).getChildAt(c)).getDayOfMonthTextView().setTextColor(getResources().getColorStateList(resId));
            }
        }
    }

    public void setDisplayHeader(boolean displayHeader) {
        row(0).setVisibility(displayHeader ? VISIBLE : GONE);
    }

    public void setHeaderTextColor(int color) {
        for (int c = 0; c < 7; c++) ((TextView) row(0).getChildAt(c)).setTextColor(color);
    }

    public void setTypeface(Typeface typeface) {
        for (int r = 1; r <= 6; r++) {
            for (int c = 0; c < 7; c++) {
                // Uses each cell's first child as its text; cells whose first child is not a
                // TextView keep their typeface.
                View text = ((CalendarCellView) row(r).getChildAt(c)).getChildAt(0);
                if (text instanceof TextView) ((TextView) text).setTypeface(typeface);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Dividers are drawn after the children, so they appear on top of the cell backgrounds.
        super.dispatchDraw(canvas);
        // Capped at 6 for a larger numRows. The divider at the top of row 1 separates the header
        // from the first week.
        for (int r = 1; r <= Math.min(numRows, 6); r++) {
            View row = row(r);
            if (row.getVisibility() == VISIBLE) {
                canvas.drawLine(0, row.getTop(), getWidth(), row.getTop(), dividerPaint);
            }
        }
    }
}
