/*
 * Shows a vertical list of month grids from minCal (included) to maxCal (excluded) and lets the
 * user pick one day. validateAndUpdate rebuilds the parallel lists months and cells: one
 * MonthDescriptor per month, and for each, up to six weeks of MonthCellDescriptor made by
 * getMonthCells. MonthAdapter hands each pair to a MonthView. init, inMode, setNotSelectableCals
 * and selectDate each end in that rebuild, which does nothing until init has set minCal. A tap on
 * a day reaches listener.handleClick, which reports unselections, calls selectDate and then
 * reports the new date.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valbetor.tecalendarwidget.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A scrolling list of months from a minimum date (included) to a maximum date (excluded). Days in
 * that range can be tapped to select them; the listener hears of each selection.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        /** One date at a time; a new pick replaces the old one. */
        SINGLE
    }

    /**
     * For a tap, onDateUnselected comes first, once for each previously selected day other than
     * the tapped one, and then onDateSelected.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    /** Returned by init to set the selection mode. */
    public class FluentInitializer {
        /**
         * Meant to be chained after init; the mode is stored and every month is rebuilt at once.
         */
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            validateAndUpdate();
            return this;
        }
    }

    /**
     * Attached to the list only by init, so notifyDataSetChanged calls made before init have no
     * list to refresh.
     */
    private final MonthAdapter adapter = new MonthAdapter();
    /**
     * Same index as cells: cells.get(i) holds the weeks of months.get(i), and validateAndUpdate
     * clears and refills both together.
     */
    private final List<MonthDescriptor> months = new ArrayList<>();
    /**
     * Per month, a list of weeks, each week a list of seven cells.
     */
    private final List<List<List<MonthCellDescriptor>>> cells = new ArrayList<>();
    /**
     * Days kept as midnight Calendars made by dayOf. selectDate clears the list before adding, so
     * it holds at most one day.
     */
    private final List<Calendar> selectedCals = new ArrayList<>();
    /**
     * Midnight Calendars. contains matches them against a cell's date by year and day of year.
     */
    private final List<Calendar> notSelectableCals = new ArrayList<>();
    private final Locale locale;
    /**
     * Read once, at construction. Each cell's today flag compares against this moment, so the flag
     * stays on the same day while the view lives.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * Both at midnight, set by init, and null before it; validateAndUpdate and selectDate check
     * minCal for that.
     */
    private Calendar minCal, maxCal;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private OnDateSelectedListener dateListener;
    private DayViewAdapter dayViewAdapter = new DefaultDayViewAdapter();
    private List<CalendarCellDecorator> decorators;
    private final DateFormat monthNameFormat;
    private final DateFormat weekdayNameFormat;

    /**
     * Ignores cells that are unselectable or out of range. The loop runs over a copy, so a
     * listener that changes the selection during onDateUnselected does not disturb the iteration.
     */
    private final MonthView.Listener listener = new MonthView.Listener() {
        @Override
        public void handleClick(MonthCellDescriptor cell) {
            if (!cell.isSelectable() || !betweenDates(cell.getDate())) return;
            for (Calendar old : new ArrayList<>(selectedCals)) {
                if (!sameDate(old, cell.getDate()) && dateListener != null) {
                    dateListener.onDateUnselected(old.getTime());
                }
            }
            // This also rebuilds the months and scrolls to the tapped day's month.
            selectDate(cell.getDate());
            if (dateListener != null) dateListener.onDateSelected(cell.getDate());
        }
    };

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setDividerHeight(0);
        // The locale is fixed whatever the device's setting; it drives both date formats and is
        // passed to every MonthView.
        locale = Locale.CHINA;
        monthNameFormat = new SimpleDateFormat(context.getString(R.string.month_name_format), locale);
        weekdayNameFormat = new SimpleDateFormat(context.getString(R.string.day_name_format), locale);
    }

    /**
     * Returns a new Calendar at 00:00:00.000 of the date's day in the default time zone; for
     * example, a date at 15:30 becomes midnight of that same day.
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

    /**
     * Compares only year and day of year, so the time of day on either side never matters.
     */
    private static boolean sameDate(Calendar cal, Date date) {
        Calendar other = dayOf(date);
        return cal.get(Calendar.YEAR) == other.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean contains(List<Calendar> cals, Date date) {
        for (Calendar cal : cals) if (sameDate(cal, date)) return true;
        return false;
    }

    /**
     * Example with minCal on 1 March and maxCal on 31 March: 30 March at 23:59 becomes 30 March at
     * midnight, which is before maxCal, so it is in range. 31 March is out, and 1 March is in.
     */
    private boolean betweenDates(Date date) {
        Calendar day = dayOf(date);
        return !day.before(minCal) && day.before(maxCal);
    }

    /** Shows the months from minDate's to maxDate's; the selection is cleared. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // Null dates, equal dates and reversed dates are rejected. The check uses the raw Dates,
        // before they are cut to midnight.
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + " " + maxDate);
        }
        minCal = dayOf(minDate);
        maxCal = dayOf(maxDate);
        // The selection is cleared before the rebuild, so no cell of the new range carries over
        // the old pick.
        selectedCals.clear();
        validateAndUpdate();
        // The adapter is set only once; a later init reuses it and is refreshed by the
        // notifyDataSetChanged in validateAndUpdate.
        if (getAdapter() == null) setAdapter(adapter);
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    /**
     * MonthAdapter.getView compares each recycled view's tag with the new adapter class, so
     * changing the class makes it build fresh month views.
     */
    public void setCustomDayView(DayViewAdapter dayViewAdapter) {
        this.dayViewAdapter = dayViewAdapter;
        adapter.notifyDataSetChanged();
    }

    public void setDecorators(List<CalendarCellDecorator> decorators) {
        this.decorators = decorators;
        adapter.notifyDataSetChanged();
    }

    /** These days can no longer be picked. */
    public void setNotSelectableCals(List<Date> dates) {
        notSelectableCals.clear();
        // Each day is cut to midnight before storage. The rebuild then recomputes every cell's
        // selectable flag.
        for (Date date : dates) notSelectableCals.add(dayOf(date));
        validateAndUpdate();
    }

    /** Selects the date (replacing the selection), redraws, and scrolls to its month. */
    public boolean selectDate(Date date) {
        // Returns false, leaving the selection unchanged, before init or for a day outside the
        // range.
        if (minCal == null || !betweenDates(date)) return false;
        selectedCals.clear();
        selectedCals.add(dayOf(date));
        validateAndUpdate();
        scrollToDate(date);
        return true;
    }

    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>();
        // The dates come back at midnight, because selectedCals only holds dayOf values.
        for (Calendar cal : selectedCals) dates.add(cal.getTime());
        return dates;
    }

    /**
     * Searches the months for one with a matching year and month. A date outside every shown month
     * does nothing. setSelection is posted, so it runs on a later pass of the UI thread, after the
     * current call, such as the notifyDataSetChanged in selectDate, has returned.
     */
    public void scrollToDate(Date date) {
        Calendar cal = dayOf(date);
        for (int i = 0; i < months.size(); i++) {
            MonthDescriptor m = months.get(i);
            if (m.getYear() == cal.get(Calendar.YEAR) && m.getMonth() == cal.get(Calendar.MONTH)) {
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

    /** Rebuilds every month's cells from the range, selection and unselectable days, and rebinds. */
    public void validateAndUpdate() {
        // Before init there is no range, so nothing is built.
        if (minCal == null) return;
        months.clear();
        cells.clear();
        // The clone keeps minCal untouched. Moving to day 1 makes each month.add land on a month
        // start. Example: minCal on 15 January and maxCal on 10 March gives January, February and
        // March, because 1 March is before 10 March. If maxCal is 1 March, it stops after
        // February.
        Calendar month = (Calendar) minCal.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.before(maxCal)) {
            months.add(new MonthDescriptor(month.get(Calendar.MONTH), month.get(Calendar.YEAR), month.getTime(), monthNameFormat.format(month.getTime())));
            cells.add(getMonthCells(month));
            month.add(Calendar.MONTH, 1);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Steps back from day 1 to the calendar's first day of the week. Example: with Sunday as the
     * first day (1) and a month starting on Wednesday (4), offset is -3. With Monday as the first
     * day (2) and a month starting on Sunday (1), offset 1 becomes -6. A week is added while there
     * are fewer than six and the week's first day falls in the month; the first week is always
     * added.
     */
    private List<List<MonthCellDescriptor>> getMonthCells(Calendar startCal) {
        Calendar cal = (Calendar) startCal.clone();
        List<List<MonthCellDescriptor>> weeks = new ArrayList<>();
        int offset = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
        if (offset > 0) offset -= 7;
        cal.add(Calendar.DATE, offset);
        int month = startCal.get(Calendar.MONTH);
        while (weeks.size() < 6 && (weeks.isEmpty() || cal.get(Calendar.MONTH) == month)) {
            List<MonthCellDescriptor> week = new ArrayList<>();
            for (int c = 0; c < 7; c++) {
                Date date = cal.getTime();
                boolean currentMonth = cal.get(Calendar.MONTH) == month;
                // Days of the neighbouring months fill the grid but can never be picked. A day of
                // the month also needs to be in range and not listed in notSelectableCals.
                boolean selectable = currentMonth && betweenDates(date) && !contains(notSelectableCals, date);
                // Highlighted always starts false and the range state NONE. The value stored is
                // the day of the month.
                week.add(new MonthCellDescriptor(date, currentMonth, selectable, contains(selectedCals, date),
                        sameDate(dayOf(today.getTime()), date), false, cal.get(Calendar.DAY_OF_MONTH), RangeState.NONE));
                cal.add(Calendar.DATE, 1);
            }
            weeks.add(week);
        }
        return weeks;
    }

    /**
     * One list row per month. The position indexes both months and cells.
     */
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
            // A recycled view is kept only if it was built with the current day view adapter's
            // class; otherwise a new MonthView is created. A kept view only receives the current
            // decorators before it is bound again below.
            MonthView monthView = (MonthView) convertView;
            if (monthView == null || monthView.getTag(R.id.day_view_adapter_class) != dayViewAdapter.getClass()) {
                monthView = MonthView.create(parent, LayoutInflater.from(getContext()), weekdayNameFormat, listener, today,
                        getResources().getColor(R.color.calendar_divider), R.drawable.calendar_bg_selector,
                        R.color.calendar_text_active, getResources().getColor(R.color.calendar_text_active), false,
                        getResources().getColor(R.color.calendar_text_active), decorators, locale, dayViewAdapter);
                monthView.setDayBackground(R.drawable.calendar_bg_selector);
                monthView.setTag(R.id.day_view_adapter_class, dayViewAdapter.getClass());
            } else {
                monthView.setDecorators(decorators);
            }
            // Every call binds the month's descriptor and its weeks, whether the view is new or
            // recycled.
            monthView.init(months.get(position), cells.get(position), false, null, null);
            return monthView;
        }
    }
}
