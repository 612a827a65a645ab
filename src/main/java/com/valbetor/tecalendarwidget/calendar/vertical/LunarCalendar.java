package com.valbetor.tecalendarwidget.calendar.vertical;

import android.os.Build;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Festival and lunar-day text for a solar date. The lunar date comes from ICU's ChineseCalendar
 * (API 24 and up); below that only solar festivals are known.
 */
public class LunarCalendar {
    private static final Map<String, String> SOLAR = new HashMap<>();
    private static final Map<String, String> LUNAR = new HashMap<>();
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DAY_UNITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    static {
        SOLAR.put("1-1", "元旦");
        SOLAR.put("2-14", "情人节");
        SOLAR.put("3-8", "妇女节");
        SOLAR.put("3-12", "植树节");
        SOLAR.put("5-1", "劳动节");
        SOLAR.put("5-4", "青年节");
        SOLAR.put("6-1", "儿童节");
        SOLAR.put("7-1", "建党节");
        SOLAR.put("8-1", "建军节");
        SOLAR.put("9-10", "教师节");
        SOLAR.put("10-1", "国庆节");
        SOLAR.put("12-25", "圣诞节");
        LUNAR.put("1-1", "春节");
        LUNAR.put("1-15", "元宵节");
        LUNAR.put("5-5", "端午节");
        LUNAR.put("7-7", "七夕");
        LUNAR.put("8-15", "中秋节");
        LUNAR.put("9-9", "重阳节");
        LUNAR.put("12-8", "腊八");
    }

    /**
     * The festival of the day (solar first, then lunar, with 除夕 on the last day of the lunar
     * year), else the lunar day ("初一" … "三十") when showLunarDay is set, else null.
     *
     * @param month 1 to 12
     */
    public String getLunarDate(int year, int month, int day, boolean showLunarDay) {
        String festival = SOLAR.get(month + "-" + day);
        if (festival != null) return festival;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(new GregorianCalendar(year, month - 1, day).getTime());
        int lunarMonth = lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1;
        int lunarDay = lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        boolean leap = lunar.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1;
        if (!leap) {
            festival = LUNAR.get(lunarMonth + "-" + lunarDay);
            if (festival != null) return festival;
            if (lunarMonth == 12) {
                lunar.add(android.icu.util.ChineseCalendar.DAY_OF_MONTH, 1);
                if (lunar.get(android.icu.util.ChineseCalendar.MONTH) == 0 && lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH) == 1) {
                    return "除夕";
                }
            }
        }
        if (!showLunarDay) return null;
        if (lunarDay == 10) return "初十";
        if (lunarDay == 20) return "二十";
        if (lunarDay == 30) return "三十";
        return DAY_TENS[lunarDay / 10] + DAY_UNITS[lunarDay % 10];
    }
}
