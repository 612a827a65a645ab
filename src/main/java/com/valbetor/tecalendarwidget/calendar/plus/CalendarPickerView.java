/*
 * Shows one month grid per list row. init() trims the bounds to midnight, and validateAndUpdate()
 * builds a MonthDescriptor and a list of up to six weeks of cell descriptors for each month, from
 * the minimum month up to the month that holds the day before the maximum. The adapter builds each
 * month view once per DayViewAdapter, as 6 rows of 7 cells, and rebinds the cells on every
 * getView. Binding reads the static cellMap, styleMap, format and lineHeight of
 * CalendarPlusWidget. A tap updates selectedCal, rebuilds every month and then notifies the
 * listener. Until init() has run, nothing is built and no adapter is set.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.valbetor.tecalendarwidget.R;
import com.valbetor.tecalendarwidget.calendar.vertical.MonthCellDescriptor;
import com.valbetor.tecalendarwidget.calendar.vertical.MonthDescriptor;
import com.valbetor.tecalendarwidget.calendar.vertical.RangeState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Month grids from a minimum date (included) to a maximum date (excluded), one list row per
 * month, weeks CalendarPlusWidget.lineHeight tall. Each cell shows its day and the items that
 * CalendarPlusWidget.cellMap holds for its "yyyy-MM-dd" date: an array of {text, color}; the first
 * three fill the dot labels and a fourth the bottom label (with cimb, the first two fill the two
 * plain labels, on their colour). A tap on a day in range selects it and tells the listener.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        /** One date at a time; a new pick replaces the old one. */
        SINGLE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    /**
     * Returned by init(); inMode stores the mode and rebuilds the months.
     */
    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            validateAndUpdate();
            return this;
        }
    }

    /**
     * Kept parallel with cells: index i in each describes the same month, which is also adapter
     * position i.
     */
    private final List<MonthDescriptor> months = new ArrayList<>();
    /**
     * For each month, a list of weeks; each week holds seven descriptors, starting at the first
     * day of the week.
     */
    private final List<List<List<MonthCellDescriptor>>> cells = new ArrayList<>();
    private final MonthAdapter adapter = new MonthAdapter();
    private final SimpleDateFormat monthNameFormat;
    /**
     * All three hold midnight in the default time zone. maxCal is exclusive, and selectedCal is
     * null until a day is picked.
     */
    private Calendar minCal, maxCal, selectedCal;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private OnDateSelectedListener dateListener;
    private DayViewAdapter dayViewAdapter = new DefaultDayViewAdapter();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
        monthNameFormat = new SimpleDateFormat(context.getString(R.string.month_name_format), Locale.CHINA);
    }

    /**
     * Midnight of the date in the default time zone. Calendar.equals also compares settings, and
     * these all come from Calendar.getInstance, so equal days compare equal.
     */
    private static Calendar dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private boolean inRange(Date date) {
        Calendar day = dayOf(date);
        // The minimum is included and the maximum excluded. With min Mar 1 and max Mar 10, Mar 9
        // is in range and Mar 10 is not.
        return !day.before(minCal) && day.before(maxCal);
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        // The check compares raw times, so two times on the same day pass it but leave no month to
        // show.
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + " " + maxDate);
        }
        minCal = dayOf(minDate);
        maxCal = dayOf(maxDate);
        // A new range clears any earlier selection without notifying the listener.
        selectedCal = null;
        validateAndUpdate();
        // The adapter is attached only once; later init calls reuse it.
        if (getAdapter() == null) setAdapter(adapter);
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setCustomDayView(DayViewAdapter dayViewAdapter) {
        this.dayViewAdapter = dayViewAdapter;
        // getView rebuilds any month view whose tag is not the new adapter, so cells are made
        // again by it.
        adapter.notifyDataSetChanged();
    }

    /**
     * Dates outside the shown months do nothing. Posting delays setSelection until after pending
     * layout.
     */
    public void scrollToDate(Date date) {
        Calendar cal = dayOf(date);
        for (int i = 0; i < months.size(); i++) {
            if (months.get(i).getYear() == cal.get(Calendar.YEAR) && months.get(i).getMonth() == cal.get(Calendar.MONTH)) {
                final int index = i;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(index);
                    }
                });
                return;
            }
        }
    }

    /** Rebuilds the months and rebinds every cell, so cells read cellMap again. */
    public void validateAndUpdate() {
        // Before init there are no bounds, so there is nothing to build.
        if (minCal == null) return;
        months.clear();
        cells.clear();
        Calendar month = (Calendar) minCal.clone();
        // Each month is built from its first day, so the whole minimum month is shown; days before
        // minCal are just not selectable.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // With min Jan 15 and max Mar 1 this gives Jan and Feb; with max Mar 2 it also gives Mar.
        while (month.before(maxCal)) {
            months.add(new MonthDescriptor(month.get(Calendar.MONTH), month.get(Calendar.YEAR), month.getTime(), monthNameFormat.format(month.getTime())));
            cells.add(monthCells(month));
            month.add(Calendar.MONTH, 1);
        }
        // Rebinding makes every visible cell read cellMap again.
        adapter.notifyDataSetChanged();
    }

    private List<List<MonthCellDescriptor>> monthCells(Calendar start) {
        Calendar cal = (Calendar) start.clone();
        Calendar today = dayOf(new Date());
        // Steps back to the first day of the week on or before the 1st. With Sunday first and the
        // 1st on a Wednesday, the offset is 1 - 4 = -3. With Monday first and the 1st on a Sunday,
        // 2 - 1 = 1 becomes -6.
        int offset = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
        if (offset > 0) offset -= 7;
        cal.add(Calendar.DATE, offset);
        List<List<MonthCellDescriptor>> weeks = new ArrayList<>();
        // The first week is always added, since it may start in the previous month. Later weeks
        // are added only while they start in this month, up to six.
        while (weeks.size() < 6 && (weeks.isEmpty() || cal.get(Calendar.MONTH) == start.get(Calendar.MONTH))) {
            List<MonthCellDescriptor> week = new ArrayList<>();
            for (int c = 0; c < 7; c++) {
                Date date = cal.getTime();
                boolean current = cal.get(Calendar.MONTH) == start.get(Calendar.MONTH);
                // Only days in this month and in range are selectable. The selected flag is false
                // while selectedCal is null.
                week.add(new MonthCellDescriptor(date, current, current && inRange(date), cal.equals(selectedCal),
                        cal.equals(today), false, cal.get(Calendar.DAY_OF_MONTH), RangeState.NONE));
                cal.add(Calendar.DATE, 1);
            }
            weeks.add(week);
        }
        return weeks;
    }

    private void onCellClicked(MonthCellDescriptor cell) {
        // Days outside the month or range ignore the tap.
        if (!cell.isSelectable()) return;
        // Tapping the day that is already selected sends only onDateSelected, with no unselect
        // first.
        if (selectedCal != null && !selectedCal.equals(dayOf(cell.getDate())) && dateListener != null) {
            dateListener.onDateUnselected(selectedCal.getTime());
        }
        selectedCal = dayOf(cell.getDate());
        // Rebuilding everything moves the selected flag from the old cell to the new one.
        validateAndUpdate();
        if (dateListener != null) dateListener.onDateSelected(cell.getDate());
    }

    private void bindCell(CalendarCellView cellView, MonthCellDescriptor cell) {
        // The click listener reads the descriptor from the tag, so a recycled view always reports
        // its current day.
        cellView.setTag(cell);
        // INVISIBLE rather than GONE keeps the other days in their columns.
        cellView.setVisibility(cell.isCurrentMonth() ? VISIBLE : INVISIBLE);
        cellView.setEnabled(cell.isSelectable());
        cellView.setSelected(cell.isSelected());
        cellView.getDayOfMonthTextView().setText(String.valueOf(cell.getValue()));
        List<TextView> labels = new ArrayList<>();
        collectLabels(cellView, cellView.getDayOfMonthTextView(), labels);
        // This may be null if the cell layout has no bottom label; the loop then skips that slot.
        TextView bottom = (TextView) cellView.findViewById(R.id.calendar_plus_bottom_label);
        // Days missing from the map give null items, which clears every label of the cell.
        V8Array items = CalendarPlusWidget.cellMap.get(CalendarPlusWidget.format.format(cell.getDate()));
        boolean cimb = "true".equals(CalendarPlusWidget.styleMap.get("cimb"));
        // The extra pass covers the bottom label. With three dot labels, items 0 to 2 fill them
        // and item 3 fills the bottom label.
        for (int i = 0; i < labels.size() + 1; i++) {
            TextView label = i < labels.size() ? labels.get(i) : bottom;
            if (label == null) continue;
            // A released array, or one shorter than the index, leaves this label empty.
            Object entry = items != null && !items.isReleased() && i < items.length() ? items.get(i) : null;
            V8Object item = entry instanceof V8Object ? (V8Object) entry : null;
            String text = item != null && item.contains("text") ? item.getString("text") : null;
            String color = item != null && item.contains("color") ? item.getString("color") : null;
            label.setText(text);
            // An empty text hides the label but keeps its space.
            label.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
            if (label instanceof CirclePointLabel) {
                ((CirclePointLabel) label).setColor(color != null ? Color.parseColor(color) : Color.TRANSPARENT);
            } else if (cimb && label != bottom) {
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse.
                label.setBackgroundColor(color != null ? Color.parseColor(color) : Color.TRANSPARENT);
                label.setTextColor(Color.WHITE);
            } else if (color != null) {
                label.setTextColor(Color.parseColor(color));
            }
            // Each item handle fetched from the array is released once it has been read.
            if (item != null) item.release();
        }
    }

    /** The dot labels, or with cimb the plain labels, in order; not the day text or bottom label. */
    private static void collectLabels(ViewGroup group, View dayText, List<TextView> out) {
        // Walks depth-first, so labels are collected in view-tree order, which is also the order
        // of the items.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectLabels((ViewGroup) child, dayText, out);
            } else if (child instanceof TextView && child != dayText && child.getId() != R.id.calendar_plus_bottom_label) {
                out.add((TextView) child);
            }
        }
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout monthView = (LinearLayout) convertView;
            // A view is reused only when it was built for the current dayViewAdapter, compared by
            // identity.
            if (monthView == null || monthView.getTag() != dayViewAdapter) {
                monthView = new LinearLayout(getContext());
                monthView.setOrientation(LinearLayout.VERTICAL);
                monthView.setTag(dayViewAdapter);
                // Every month view gets six rows; rows a month does not need are hidden at bind
                // time.
                for (int r = 0; r < 6; r++) {
                    LinearLayout row = new LinearLayout(getContext());
                    for (int c = 0; c < 7; c++) {
                        final CalendarCellView cellView = new CalendarCellView(getContext());
                        cellView.setBackgroundResource(R.drawable.calendar_bg_selector);
                        // bindCell calls getDayOfMonthTextView on every cell, so makeCellView must
                        // have set it.
                        dayViewAdapter.makeCellView(cellView);
                        cellView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCellClicked((MonthCellDescriptor) v.getTag());
                            }
                        });
                        row.addView(cellView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                    monthView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalendarPlusWidget.lineHeight));
                }
            }
            List<List<MonthCellDescriptor>> weeks = cells.get(position);
            for (int r = 0; r < 6; r++) {
                LinearLayout row = (LinearLayout) monthView.getChildAt(r);
                // Applied again on every bind, so a changed lineHeight also reaches rows that were
                // built earlier.
                row.getLayoutParams().height = CalendarPlusWidget.lineHeight;
                row.setVisibility(r < weeks.size() ? VISIBLE : GONE);
                // Checking r in this loop skips binding hidden rows, which have no week to show.
                for (int c = 0; r < weeks.size() && c < 7; c++) {
                    bindCell((CalendarCellView) row.getChildAt(c), weeks.get(r).get(c));
                }
            }
            return monthView;
        }
    }
}
