/*
 * Embeds a month calendar picker in a scripted page and links it to JavaScript through V8 handles.
 * The constructor posts the setup to the handler. That setup parses the element's "style" string
 * into the static styleMap, sets a one-month date range, inflates the layout, styles the weekday
 * header and installs DefaultDayViewAdapter, which reads styleMap while building cells. Script
 * calls to setParam, setDayInfo, removeDayInfo and setEnabledDay change the range or the per-day
 * entries in the static cellMap, then ask the picker to redraw. A selected date is passed back to
 * the element's onSelect.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarPlusWidget extends Widget{
    private static final String TAG = "CalendarPlusWidget";

    /**
     * Shared by parsing and formatting; a bare "yyyy-MM" string does not parse against this full
     * pattern.
     */
    static final String pattern = "yyyy-MM-dd";
    private static final Locale locale = Locale.CHINA;
    private static final TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
    public static final SimpleDateFormat format = new SimpleDateFormat(pattern, locale);

    /**
     * Static so DefaultDayViewAdapter can read it; each constructor replaces it, so cells follow
     * the style of the most recently constructed widget.
     */
    public static HashMap<String, String> styleMap = new HashMap<>();
    /**
     * Per-day entries keyed by a "yyyy-MM-dd" string. A stored V8Array handle is released when
     * another entry replaces it, when removeDayInfo drops it, or when setParam("data") reloads the
     * map.
     */
    public static HashMap<String, V8Array> cellMap = new HashMap<>();
    /**
     * Row height in pixels is the base value times TinyContext.ratio; weekLineHeight 60 at ratio 2
     * gives 120, and the default base is 80.
     */
    public static int lineHeight = (int)(80 * TinyContext.ratio);

    String startMonth;
    /**
     * Every assignment sets "1", which setEnabledDay tests to decide whether to clamp the range
     * end.
     */
    String monthCount;

    private HashMap<String, String> monthRangeMap = new HashMap<>();

    private CalendarPickerView calendar;

    public CalendarPlusWidget(Context context, final TmlElement element){
        super(context, element);

        // Fresh maps for this widget, so style keys and day entries from an earlier widget are not
        // reused.
        styleMap = new HashMap<>();
        cellMap = new HashMap<>();

        // Setup runs later through the handler, so calendar stays null until this Runnable has
        // run.
        handler.post(new Runnable() {
            @Override
            public void run() {

                //style
                String style = ((WidgetElement)element).params.get("style").toString();
                // Must run before the header and the cells are built, since both read styleMap.
                initParams(styleMap, style);

                //month
                Object yearMonth = ((WidgetElement)element).params.get("month");
                // Defaults to the first seven characters of today's formatted date, the year-month
                // part; a "month" param replaces it.
                String defaultMonth = format.format(new Date()).substring(0,7);
                if(yearMonth != null){
                    defaultMonth = yearMonth.toString();
                }

                if(styleMap.containsKey("weekLineHeight")){
                    lineHeight = (int)(Integer.parseInt(styleMap.get("weekLineHeight")) * TinyContext.ratio);
                }

                TinyLog.d(TAG, "lineHeight:" + lineHeight);

                monthCount = "1";
                startMonth = defaultMonth;

                // The range end is the first day of the month after the current one, reached by
                // moving to day 1 and then adding monthCount months.
                Calendar nextYearCalendar = Calendar.getInstance(timeZone, locale);
                nextYearCalendar.set(Calendar.DAY_OF_MONTH, 1);
                nextYearCalendar.add(Calendar.MONTH, Integer.parseInt(monthCount));

                Calendar lastYearCalendar = Calendar.getInstance(timeZone, locale);
                try {
                    // A "yyyy-MM" value fails to parse, so the start falls back to day 1 of the
                    // current month; a full date string parses and starts the range on that day.
                    lastYearCalendar.setTime(format.parse(startMonth));
                }catch (ParseException e){
                    lastYearCalendar.set(Calendar.DAY_OF_MONTH, 1);
                }

                LayoutInflater layoutInflater = LayoutInflater.from(context);
                // Attaches the layout's views to this widget; the findViewById calls below depend
                // on it.
                layoutInflater.inflate(R.layout.sample_calendar_plus_picker, CalendarPlusWidget.this);

                //calendar title style
                if(styleMap.containsKey("titleFontColor")){
                        // Header colours, sizes and backgrounds are applied only when
                        // titleFontColor is set; otherwise the layout's defaults remain.
                        String fontColor = styleMap.get("titleFontColor");
                        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.day_title);
                        // The cast requires every header child to be a TextView; Color.parseColor
                        // throws IllegalArgumentException on an unknown colour string.
                        for(int i =0; i<titleLayout.getChildCount(); i++){
                            View view = titleLayout.getChildAt(i);
                            ((TextView)view).setTextColor(Color.parseColor(fontColor));

                            String fontSize = styleMap.get("titleFontSize");
                            if(fontSize != null) {
                                ((TextView)view).setTextSize(Integer.parseInt(fontSize));
                            }
                            String titleBG = styleMap.get("titleNormalBG");
                            String weekendBG = styleMap.get("titleWeekendBG");
                            // Children 0 and 6, the first and last columns, take the weekend
                            // background, and the rest take titleNormalBG; each is applied only
                            // when its key is set.
                            if(i==0 || i==6){
                                if(weekendBG != null) {
                                    view.setBackgroundColor(Color.parseColor(weekendBG));
                                }
                            }else if(titleBG != null){
                                view.setBackgroundColor(Color.parseColor(titleBG));
                            }
                        }
                }

                calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
                // Allows selection from the start date up to the end date, one date at a time.
                calendar.init(lastYearCalendar.getTime(), nextYearCalendar.getTime())
                        .inMode(CalendarPickerView.SelectionMode.SINGLE);
                calendar.setOnDateSelectedListener(dateListener);

                // DefaultDayViewAdapter reads styleMap while building cells, so styleMap must be
                // filled first.
                calendar.setCustomDayView(new DefaultDayViewAdapter());

                Calendar thisMonth = Calendar.getInstance(timeZone, locale);
                calendar.scrollToDate(thisMonth.getTime());
            }
        });
    }

    private final CalendarPickerView.OnDateSelectedListener dateListener = new CalendarPickerView.OnDateSelectedListener() {
        @Override
        public void onDateSelected(Date date) {
            TinyLog.i(TAG, "onDateSelected:" + date.getDate());
            // Both handles live in the element document's V8 runtime. They are released once
            // onSelect returns, because V8 handles are freed only by release.
            V8Array param = new V8Array(((TmlDocument) CalendarPlusWidget.this.element.getOwnerDocument()).getV8());
            V8Object obj = new V8Object(((TmlDocument) CalendarPlusWidget.this.element.getOwnerDocument()).getV8());

            obj.add("date", format.format(date));
            // Date.getMonth is 0-based and getYear counts from 1900, so 1 and 1900 are added to
            // give the calendar month and year.
            obj.add("day", date.getDate());
            obj.add("month", date.getMonth() + 1);
            obj.add("year", date.getYear() + 1900);

            param.push(obj);

            CalendarPlusWidget.this.element.onSelect(param);
            obj.release();
            param.release();
        }

        @Override
        public void onDateUnselected(Date date) {

        }
    };

    /**
     * Splits a "key:value;key:value" string into the map and trims both sides. For example,
     * "titleFontColor: #333333; titleFontSize:14" yields titleFontColor=#333333 and
     * titleFontSize=14. Each entry needs a ':', and only the text between the first and any second
     * ':' becomes the value. A later duplicate key overwrites the earlier one.
     */
    public static void initParams(HashMap<String, String> styleMap, String style) {
        String[] styleArr = style.split(";");
        for (String str:styleArr)
        {
            String[] index = str.split(":");
            styleMap.put(index[0].trim(),index[1].trim());
        }
    }


    @Override
    public void setEnabledDay(V8Object options) {
        // Both values default to the empty string. An empty or unparseable start leaves the range
        // starting now, while count must hold an integer for Integer.parseInt.
        String startDate = "";
        if(options.contains("start")){
            startDate = options.get("start").toString();
        }
        String count = "";
        if(options.contains("count")){
            count = options.get("count").toString();
        }
        Calendar lastYearCalendar = Calendar.getInstance(timeZone, locale);
        try {
            lastYearCalendar.setTime(format.parse(startDate));
        } catch (ParseException e) {
        }

        Calendar nextYearCalendar = Calendar.getInstance(timeZone, locale);

        int _count = Integer.parseInt(count);

        // Compares startDay + count with the start month's last day. Start day 25 with count 10 in
        // a 30-day month gives 35 > 30, so in single-month mode the end becomes the first day of
        // the month after the current one.
        int startDay = lastYearCalendar.get(Calendar.DAY_OF_MONTH);
        int lastDay = lastYearCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if("1".equals(this.monthCount) && ((startDay + _count) > lastDay)){
            nextYearCalendar.set(Calendar.DAY_OF_MONTH, 1);
            nextYearCalendar.add(Calendar.MONTH, 1);
        }else{
            try {
                // Otherwise the end is start plus count days, so day 3 plus 5 gives day 8; an
                // unparseable start makes the end now plus count days.
                nextYearCalendar.setTime(format.parse(startDate));
            } catch (ParseException e) {
            }
            nextYearCalendar.add(Calendar.DAY_OF_MONTH, _count);
        }

        // Replaces the selectable range; unlike the constructor, no selection mode is chained
        // here.
        calendar.init(lastYearCalendar.getTime(), nextYearCalendar.getTime());

    }

    @Override
    public void removeDayInfo(String key) {
        // The removed handle is released before the redraw, so rebuilt cells no longer see it.
        V8Array old = cellMap.remove(key);
        if (old != null) {
            old.release();
        }
        calendar.validateAndUpdate();
    }

    @Override
    public void setDayInfo(String date, V8Object data) {
        try {
            // Parsing only validates the key; an invalid date prints the stack trace and leaves
            // cellMap unchanged.
            format.parse(date);
            // The day's items, as in setParam("data"), replace that day's entry.
            if (data instanceof V8Array) {
                // twin gives the map its own handle to the same array, so the caller may release
                // data; values that are not arrays are ignored.
                V8Array old = cellMap.put(date, (V8Array) data.twin());
                if (old != null) {
                    old.release();
                }
                calendar.validateAndUpdate();
            }
        }catch (ParseException e){
            e.printStackTrace();
        }
    }


    @Override
    public void setParam(String prop, Object val) {
        if("options".equals(prop)){
            V8Object opts = (V8Object)val;
            if(opts.contains("month")){
                // The option is "yyyy-MM", and appending "-01" lets it parse; the range then runs
                // from that first day to the first day of the next month.
                startMonth = opts.getString("month")+"-01";
                monthCount = "1";

                Calendar lastYearCalendar = Calendar.getInstance(timeZone, locale);
                try {
                    lastYearCalendar.setTime(format.parse(startMonth));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar nextYearCalendar = Calendar.getInstance(timeZone, locale);
                try {
                    nextYearCalendar.setTime(format.parse(startMonth));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // If parsing failed, both ends start from the current time, giving a range from
                // now to one month later.
                nextYearCalendar.add(Calendar.MONTH, Integer.parseInt(monthCount));

                calendar.init(lastYearCalendar.getTime(), nextYearCalendar.getTime());
            }
        }else if("data".equals(prop)){
            // Every held handle is released before the clear, since clearing alone would drop the
            // handles without releasing them.
            for (V8Array old : cellMap.values()) {
                old.release();
            }
            cellMap.clear();
            V8Array dataArr = (V8Array)val;
            // Each item holds a "date" string and a "data" array. The item handle is released once
            // read, while the array handle from getArray stays in the map. A repeated date keeps
            // the later array and releases the earlier one.
            for(int i =0 ;i<dataArr.length();i++){
                V8Object item = (V8Object)dataArr.get(i);
                String date = item.getString("date");
                V8Array value = item.getArray("data");
                item.release();

                V8Array old = cellMap.put(date, value);
                if (old != null) {
                    old.release();
                }
            }

            //refresh the view
            calendar.validateAndUpdate();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static maps means cells built afterwards see no style keys and no day
        // entries.
        if(styleMap != null) {
            styleMap.clear();
        }
        if(cellMap != null) {
            cellMap.clear();
        }
    }
}
