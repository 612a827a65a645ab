/*
 * Shows a vertical month-by-month calendar as an embedded widget and reports taps on a day to the
 * page's script. The constructor posts setup to the handler: it reads the "style" and "monthRange"
 * element params as "key:value;key:value" strings, inflates the picker layout, sets the date range
 * and single selection, and scrolls to today. The range can later be replaced through
 * setEnabledDay or setParam("monthRange"). Disabled days come from setUnEnabledDay, and per-day
 * script objects are kept in cellMap. Dates cross the script boundary as strings in the "yyyy-M-d"
 * form of format, such as "2024-3-5".
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.ui.embed.Widget;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.valbetor.tecalendarwidget.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VerticalCalendarWidget extends Widget {

    /**
     * Holds the parsed "monthRange" param; only its "count" and "start" keys are read.
     */
    private final HashMap<String, String> monthRangeMap = new HashMap<String, String>();
    private CalendarPickerView calendar;
    private static final String TAG = "VerticalCalendarWidget";
    static final String pattern = "yyyy-M-d";
    private static final Locale locale = Locale.CHINA;
    private static final TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
    public static final SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
    /**
     * These statics are shared by every instance, and each constructor replaces styleMap and
     * cellMap with empty maps, so they reflect the most recently built widget.
     */
    public static HashMap<String, String> styleMap = new HashMap<String, String>();

    /**
     * Maps a date string, exactly as given to setDayInfo, to the script object stored for that
     * day. The map holds those handles until they are replaced or removed, and then releases them.
     */
    public static HashMap<String, V8Object> cellMap = new HashMap<String, V8Object>();

    /**
     * Day-row height in pixels. It is the design value (80 by default, or "weekLineHeight" from
     * style) times TinyContext.ratio, so 60 at ratio 2 gives 120.
     */
    public static int lineHeight = (int) (80 * TinyContext.ratio);
    String monthCount;
    String startMonth;

    /**
     * Splits on ";" and then on ":". An entry without a colon is skipped, a repeated key keeps its
     * last value, and "a:b:c" stores only "b" under "a". For example, "dayColor:#333333;
     * weekLineHeight:60" yields dayColor=#333333 and weekLineHeight=60.
     */
    public static void initParams(HashMap<String, String> tempMap, String stateStyle) {
        String[] params = stateStyle.split(";");
        if (params.length > 0) {
            for (String sub : params) {
                String[] m = sub.split(":");
                if (m.length > 1) {
                    tempMap.put(m[0].trim(), m[1].trim());
                }
            }
        }

    }

    public VerticalCalendarWidget(final Context context, final TmlElement element) {
        super(context, element);
        styleMap = new HashMap<String, String>();
        cellMap = new HashMap<String, V8Object>();
        // The calendar field is assigned only inside this runnable, so the override methods below
        // expect it to have run first.
        handler.post(new Runnable() {

            public void run() {
                String styleParam = ((WidgetElement) element).params.get("style").toString();
                initParams(styleMap, styleParam);

                String monthRangeParams = ((WidgetElement) element).params.get("monthRange").toString();
                initParams(monthRangeMap, monthRangeParams);
                if (styleMap.containsKey("weekLineHeight")) {
                    lineHeight = (int) (Integer.parseInt(styleMap.get("weekLineHeight")) * TinyContext.ratio);
                }

                monthCount = monthRangeMap.get("count");
                // A start such as "2024-3" becomes "2024-3-1", the first day of that month. A
                // missing start gives "null-1", which fails to parse.
                startMonth = monthRangeMap.get("start") + "-1";
                Calendar nextYear = Calendar.getInstance(timeZone, locale);
                nextYear.set(Calendar.DATE, 1);
                // The end is counted from the first of the current month, not from start. With
                // count "3" in June it falls on September 1. A missing or non-numeric count throws
                // NumberFormatException.
                nextYear.add(Calendar.MONTH, Integer.parseInt(monthCount));

                Calendar lastYear = Calendar.getInstance(timeZone, locale);
                try {
                    lastYear.setTime(format.parse(startMonth));
                } catch (ParseException e) {
                    // If start does not parse, the range opens on the first of the current month,
                    // keeping the current time of day.
                    lastYear.set(Calendar.DATE, 1);
                }
                LayoutInflater inflater = LayoutInflater.from(context);
                // The layout is inflated straight into this widget, so the findViewById lookups
                // below only succeed after this call.
                inflater.inflate(R.layout.sample_calendar_picker, VerticalCalendarWidget.this);
                if (styleMap.containsKey("dayColor")) {
                    String color = styleMap.get("dayColor");
                    LinearLayout titleLayout = (LinearLayout) findViewById(R.id.day_title);
                    // Every child of day_title is cast to TextView. Color.parseColor throws
                    // IllegalArgumentException on an unknown color string.
                    for (int i = 0; i < titleLayout.getChildCount(); i++) {
                        View view = titleLayout.getChildAt(i);
                        ((TextView) view).setTextColor(Color.parseColor(color));
                    }
                }
                calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
                calendar.init(lastYear.getTime(), nextYear.getTime())
                        .inMode(CalendarPickerView.SelectionMode.SINGLE);

                calendar.setOnDateSelectedListener(dateListener);
                calendar.setCustomDayView(new DefaultDayViewAdapter());
                Calendar thisYear = Calendar.getInstance(timeZone, locale);
                calendar.scrollToDate(thisYear.getTime());

            }
        });

    }




    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * posted runnable registers it.
     */
    private final CalendarPickerView.OnDateSelectedListener dateListener = new CalendarPickerView.OnDateSelectedListener() {

        public void onDateSelected(Date date) {
            TinyLog.i(TAG, "onDateSelected:" + date.getDate());
            V8Array v8Array = new V8Array(((TmlDocument) element.getOwnerDocument()).getV8());
            V8Object v8Object = new V8Object(((TmlDocument) element.getOwnerDocument()).getV8());
            v8Object.add("date", format.format(date));
            v8Object.add("day", date.getDate());
            // Date getters count months from 0 and years from 1900. March 5 2024 is therefore sent
            // as date "2024-3-5", day 5, month 3 and year 2024.
            v8Object.add("month", date.getMonth() + 1);
            v8Object.add("year", date.getYear() + 1900);
            v8Array.push(v8Object);
            element.onSelect(v8Array);
            // Both handles are released once onSelect returns, because the script is handed them
            // only for this call.
            v8Object.release();
            v8Array.release();
        }

        public void onDateUnselected(Date date) {

        }
    };

    @Override
    public void setUnEnabledDay(V8Object opts) {
        // Only an array of date strings is used. If one entry fails to parse, the loop aborts and
        // none of the dates are applied.
        if (opts instanceof V8Array) {
            try {
                V8Array array = (V8Array) opts;
                List<Date> notSelectableCals = new ArrayList<Date>();
                for (int i = 0; i < array.length(); i++) {
                    Date date = format.parse(array.get(i).toString());
                    notSelectableCals.add(date);
                }
                calendar.setNotSelectableCals(notSelectableCals);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setEnabledDay(V8Object opts) {
        // A missing key leaves an empty string. An empty count later throws NumberFormatException,
        // and an empty start fails to parse, so the range then begins now.
        String start = "";
        if (opts.contains("start")) {
            start = opts.get("start").toString();
        }
        String count = "";
        if (opts.contains("count")) {
            count = opts.get("count").toString();
        }
        Calendar lastYear = Calendar.getInstance(timeZone, locale);
        try {
            lastYear.setTime(format.parse(start));
        } catch (ParseException e) {
        }
        Calendar nextYear = Calendar.getInstance(timeZone, locale);

        // In single-month mode, a range running past the month's end is capped at one month
        int co = Integer.parseInt(count);
        int day = lastYear.get(Calendar.DATE);
        int max = lastYear.getActualMaximum(Calendar.DATE);
        // With start "2024-4-25" and count 10, day 25 plus 10 exceeds April's 30 days, so in
        // one-month mode the end becomes 2024-5-25.
        if ("1".equals(monthCount) && (day + co > max)) {
            try {
                nextYear.setTime(format.parse(start));
            } catch (ParseException e) {
            }
            nextYear.add(Calendar.MONTH, 1);
        } else {
            try {
                nextYear.setTime(format.parse(start));
            } catch (ParseException e) {
            }
            // In every other case the end is start plus count days, so "2024-4-5" with count 10
            // ends on 2024-4-15.
            nextYear.add(Calendar.DATE, Integer.parseInt(count));
        }
        calendar.init(lastYear.getTime(), nextYear.getTime());

    }

    @Override
    public void removeDayInfo(String date) {
        // The removed handle is released here because cellMap owns it. validateAndUpdate then
        // redraws the calendar without it.
        V8Object old = cellMap.remove(date);
        if (old != null) {
            old.release();
        }
        calendar.validateAndUpdate();
    }

    @Override
    public void setDayInfo(String day, V8Object opts) {
        try {
            // The day is parsed before the map changes, so a bad string leaves cellMap untouched.
            // The raw string is the key, so "2024-03-05" and "2024-3-5" are stored separately.
            Date date = format.parse(day);
            V8Object old = cellMap.put(day, opts);
            if (old != null) {
                old.release();
            }
            calendar.selectDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setParam(String name, Object value) {
        if ("monthRange".equals(name)) {
            // Unlike the constructor, this range runs from the start month to start plus count
            // months. For example, "2024-3" with count "2" spans 2024-3-1 to 2024-5-1.
            startMonth = ((V8Object) value).getString("start") + "-1";
            monthCount = ((V8Object) value).getString("count");
            Calendar lastYear = Calendar.getInstance(timeZone, locale);
            try {
                lastYear.setTime(format.parse(startMonth));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar nextYear = Calendar.getInstance(timeZone, locale);
            try {
                nextYear.setTime(format.parse(startMonth));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            nextYear.add(Calendar.MONTH, Integer.parseInt(monthCount));

            calendar.init(lastYear.getTime(), nextYear.getTime());
        }
    }
}
