/*
 * Renders one month as a grid of day cells, with styling taken from the static
 * VerticalCalendarWidget maps. The create methods inflate the month layout, which runs
 * onFinishInflate and binds the title and grid, then apply colors, hide the weekday header row,
 * and store the listener and decorators. init then walks up to six week rows and binds each cell.
 * A cell either shows a Glide-loaded image, when its per-date V8Object has a non-empty "image", or
 * shows its day-of-month text view. That text carries a today or lunar line, colors, selection
 * state, background, padding, per-date overrides and decorator output. Styling depends on
 * VerticalCalendarWidget.styleMap, cellMap, format and lineHeight being filled before init runs.
 */
package com.valbetor.tecalendarwidget.calendar.vertical;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.GlideApp;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.util.DensityUtil;

import com.eclipsesource.v8.V8Object;
import com.valbetor.tecalendarwidget.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Renders one month of a calendar. */
public class MonthView extends LinearLayout {

    /**
     * Bound in onFinishInflate and hidden when styleMap "showMonthTitle" is "false".
     */
    TextView title;

    /**
     * Child 0 is the weekday header row, which create hides. Children 1 to 6 are the week rows
     * that init fills.
     */
    CalendarGridView grid;


    /**
     * Set in create from the locale. init reads it to mirror each week's column order.
     */
    private boolean isRtl;
    private Locale locale;

    private Listener listener;
    private List<CalendarCellDecorator> decorators;
    /**
     * Created lazily on the first init and reused by later calls on the same view.
     */
    private LunarCalendar lunarCalendar;

    /**
     * Convenience overload that passes a null decorator list, so init applies no decorators.
     */
    public static MonthView create(ViewGroup parent, LayoutInflater inflater, DateFormat weekdayNameFormat,
                                   Listener listener, Calendar today, int dividerColor, int dayBackgroundResId,
                                   int dayTextColorResId, int titleTextColor, boolean displayHeader, int headerTextColor,
                                   Locale locale, DayViewAdapter adapter) {
        return create(parent, inflater, weekdayNameFormat, listener, today, dividerColor, dayBackgroundResId,
                dayTextColorResId, titleTextColor, displayHeader, headerTextColor, null, locale, adapter);
    }

    public static MonthView create(ViewGroup parent, LayoutInflater inflater, DateFormat weekdayNameFormat,
                                   Listener listener, Calendar today, int dividerColor, int dayBackgroundResId,
                                   int dayTextColorResId, int titleTextColor, boolean displayHeader, int headerTextColor,
                                   List<CalendarCellDecorator> decorators, Locale locale, DayViewAdapter adapter) {
        // Inflation runs onFinishInflate, which sets title and grid. The setters below dereference
        // those fields, so they must come after this line.
        final MonthView view = (MonthView) inflater.inflate(R.layout.month, parent, false);

        view.setDayViewAdapter(adapter);
        view.setDividerColor(dividerColor);
        view.setDayBackground(dayBackgroundResId);
        view.setDayTextColor(dayTextColorResId);
        view.setTitleTextColor(titleTextColor);
        view.setDisplayHeader(displayHeader);
        view.setHeaderTextColor(headerTextColor);

        view.isRtl = isRtl(locale);
        view.locale = locale;

        today.getFirstDayOfWeek();

        // The weekday header row is not shown.
        CalendarRowView headerRow = (CalendarRowView) view.grid.getChildAt(0);
        headerRow.setVisibility(View.GONE);

        view.listener = listener;
        view.decorators = decorators;
        return view;
    }

    /**
     * Adds the column offset to the first day of week, mirroring for right-to-left layouts. For
     * example, firstDayOfWeek 1 and i 2 give 3, or 8 - 3 = 5 when isRtl is true.
     */
    private static int getDayOfWeek(int firstDayOfWeek, int i, boolean isRtl) {
        int weekDay = firstDayOfWeek + i;
        if (isRtl) {
            return 8 - weekDay;
        }
        return weekDay;
    }

    /**
     * Checks the directionality of the first character of the locale's display name, written in
     * that locale's own language. Hebrew and Arabic style scripts count as right-to-left.
     */
    private static boolean isRtl(Locale locale) {
        final int directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replacing the list affects cells only on the next init call.
     */
    public void setDecorators(List<CalendarCellDecorator> decorators) {
        this.decorators = decorators;
    }

    public List<CalendarCellDecorator> getDecorators() {
        return decorators;
    }


    /**
     * The title is looked up before the grid. Styling may hide the title at inflation time, before
     * any month is bound.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        String showMonthTitle = VerticalCalendarWidget.styleMap.get("showMonthTitle");
        if("false".equals(showMonthTitle)){
            title.setVisibility(GONE);
        }
        grid = (CalendarGridView) findViewById(R.id.calendar_grid);
    }

    /**
     * Binds one month. cells holds at most six weeks, since grid children 1 to 6 are the only week
     * rows. In RTL mode each week is read as week.get(6 - c), which expects exactly seven cells
     * per week. displayOnly turns off clicking on every bound cell.
     */
    public void init(MonthDescriptor month, List<List<MonthCellDescriptor>> cells, boolean displayOnly,
                     Typeface titleTypeface, Typeface dateTypeface) {
        Logr.d("Initializing MonthView (%d) for %s", System.identityHashCode(this), month);
        long start = System.currentTimeMillis();

        title.setText(month.getLabel());

        // Formats day numbers with the locale's digits, rather than a plain Integer.toString.
        final NumberFormat numberFormatter = NumberFormat.getInstance(locale);

        if(lunarCalendar == null) {
            lunarCalendar = new LunarCalendar();
        }

        final int numRows = cells.size();
        grid.setNumRows(numRows);
        // The loop always covers all six row slots. Slots past numRows are hidden in the else
        // branch, so a five-week month leaves no leftover row from a previous six-week binding.
        for (int i = 0; i < 6; i++) {
            CalendarRowView weekRow = (CalendarRowView) grid.getChildAt(i + 1);
            // Every row gets the listener, including rows that end up hidden.
            weekRow.setListener(listener);
            if (i < numRows) {
                weekRow.setVisibility(VISIBLE);
                List<MonthCellDescriptor> week = cells.get(i);
                for (int c = 0; c < week.size(); c++) {
                    // In RTL mode, column 0 shows the week's last descriptor (index 6), so the
                    // week reads right to left.
                    MonthCellDescriptor cell = week.get(isRtl ? 6 - c : c);
                    CalendarCellView cellView = (CalendarCellView) weekRow.getChildAt(c);

                    // The descriptor is stored on the view itself, so it stays with the view
                    // through later rebinds.
                    cellView.setTag(cell);

                    Date date = cell.getDate();

                    // The date is formatted with the shared format to build the lookup key into
                    // cellMap.
                    String dateStr = VerticalCalendarWidget.format.format(date);
                    V8Object opts = VerticalCalendarWidget.cellMap.get(dateStr);
                    // A released V8Object is only logged. The cell keeps whatever it showed from
                    // its previous binding.
                    if (opts != null && opts.isReleased()) {
                        TinyLog.w("MonthView", "opts is released...");
                    } else if(opts != null && opts.contains("image")
                            && !TextUtils.isEmpty(opts.getString("image"))) {
                        // The image is swapped in only while the first child is still a text view.
                        View child = cellView.getChildAt(0);
                        if(child instanceof TextView){
                            String imagePath = opts.getString("image");
                            if(imagePath.startsWith("file")){
                                imagePath = imagePath.replaceAll("file:///", "file:///android_asset/");
                                String printFilePath = imagePath.substring(0, imagePath.lastIndexOf("."));
                                String printFilePost = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                                if(printFilePost.equals("png") || printFilePost.equals("jpg")){
                                    imagePath = printFilePath + NetClientConfig.getInstance().getResStuff()
                                                + "." + printFilePost;
                                }
                            }

                            ImageView imageView = new ImageView(cellView.getContext());
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            lp.gravity = Gravity.CENTER;
                            imageView.setLayoutParams(lp);
                            // Removing all children also detaches the day text view. The else
                            // branch below puts it back when the cell is rebound without an image.
                            cellView.removeAllViews();
                            cellView.addView(imageView);
                            GlideApp.with(cellView.getContext()).load(imagePath).into(imageView);
                        }
                    } else {
                        // A recycled cell that showed an image gets its day text back.
                        if (cellView.getChildAt(0) != cellView.getDayOfMonthTextView()) {
                            cellView.removeAllViews();
                            cellView.addView(cellView.getDayOfMonthTextView());
                        }

                        String lunarText = null;
                        String showFestival = VerticalCalendarWidget.styleMap.get("showFestival");

                        if (!"false".equals(showFestival)) {
                            // Date.getYear counts from 1900 and getMonth is zero-based, hence the
                            // +1900 and +1.
                            lunarText = lunarCalendar.getLunarDate(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), false);
                        }

                        // Scale for the small upper line of a two-line label. With dayTipFont "12"
                        // and dayFont "16", the ratio is 0.75. Both values must parse as floats
                        // when present.
                        float ratio = 1.0f;
                        String dayFont = VerticalCalendarWidget.styleMap.get("dayFont");
                        String dayTipFont = VerticalCalendarWidget.styleMap.get("dayTipFont");
                        if (dayFont != null && dayTipFont != null) {
                            ratio = Float.parseFloat(dayTipFont) / Float.parseFloat(dayFont);
                        }

                        String dayNumberText = numberFormatter.format(cell.getValue());
                        //optimize string rending time.
                        if (!cellView.getDayOfMonthTextView().getText().equals(dayNumberText) || cell.isToday() || lunarText != null) {
                            // The today label needs showToday not set to "false", and dayTipFont
                            // present and not "0". The span covers indices 0 to 2, the length of
                            // the two-character label.
                            if (cell.isToday() && !"false".equals(VerticalCalendarWidget.styleMap.get("showToday")) && VerticalCalendarWidget.styleMap.get("dayTipFont") != null
                                    && !VerticalCalendarWidget.styleMap.get("dayTipFont").equals("0")) {
                                SpannableString ss1 = new SpannableString("今天" + "\n" + dayNumberText);
                                ss1.setSpan(new RelativeSizeSpan(ratio), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                cellView.getDayOfMonthTextView().setText(ss1);
                            } else if (lunarText != null) {
                                // The lunar line goes above the number, and only the lunar line is
                                // scaled.
                                SpannableString ss1 = new SpannableString(lunarText + "\n" + dayNumberText);
                                ss1.setSpan(new RelativeSizeSpan(ratio), 0, lunarText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                cellView.getDayOfMonthTextView().setText(ss1);
                            } else {
                                cellView.getDayOfMonthTextView().setText(dayNumberText);
                            }
                        }

                        boolean inMonth = cell.isCurrentMonth();
                        // Cells outside the month are hidden rather than shown disabled. Rows keep
                        // their seven slots, with some left empty.
                        if (inMonth) {
                            cellView.setEnabled(inMonth);
                            cellView.setCurrentMonth(inMonth);
                            cellView.setVisibility(VISIBLE);

                        } else {
                            cellView.setVisibility(GONE);
                        }

                        // Clickability follows displayOnly only, so unselectable cells can still
                        // be clicked.
                        cellView.setClickable(!displayOnly);

                        boolean selectable = cell.isSelectable();
                        cellView.setSelectable(selectable);
                        if (selectable) {
                            // getDay returns 0 for Sunday and 6 for Saturday. Weekends and days
                            // with a lunar line use holidayColor, or red when it is unset.
                            if (date.getDay() % 7 == 0 || date.getDay() % 7 == 6 || lunarText != null) {
                                String dayColor = VerticalCalendarWidget.styleMap.get("holidayColor");
                                if (dayColor != null) {
                                    cellView.getDayOfMonthTextView().setTextColor(Color.parseColor(dayColor));
                                } else {
                                    cellView.getDayOfMonthTextView().setTextColor(Color.RED);
                                }
                            } else {
                                String dayColor = VerticalCalendarWidget.styleMap.get("dayColor");
                                if (dayColor != null) {
                                    cellView.getDayOfMonthTextView().setTextColor(Color.parseColor(dayColor));
                                }
                            }
                        } else {

                            // Unselectable days use disabledColor, falling back to gray.
                            String dayColor = VerticalCalendarWidget.styleMap.get("disabledColor");
                            if (dayColor != null) {
                                cellView.getDayOfMonthTextView().setTextColor(Color.parseColor(dayColor));
                            } else {
                                cellView.getDayOfMonthTextView().setTextColor(Color.GRAY);
                            }

                        }
                        // Selection and range state are set before the decorators run, because
                        // decorators such as HotelDecorator read them.
                        cellView.setSelected(cell.isSelected());

                        cellView.setRangeState(cell.getRangeState());
                        cellView.setHighlighted(cell.isHighlighted());

                        int lineHeight = VerticalCalendarWidget.lineHeight;

                        // The corner style needs both "corner" = "true" and a border-color key. It
                        // gives the text a fixed 36dp square with a white fill and a 1-pixel
                        // stroke.
                        if ("true".equals(VerticalCalendarWidget.styleMap.get("corner")) && VerticalCalendarWidget.styleMap.containsKey("border-color")) {
                            int defalutCornorRadius = (int) DensityUtil.dip2px(getContext(), 36);

                            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(defalutCornorRadius, defalutCornorRadius);

                            cellView.getDayOfMonthTextView().setLayoutParams(linearParams);
                            cellView.getDayOfMonthTextView().setGravity(Gravity.CENTER);
                            GradientDrawable mDrawable = new GradientDrawable();
                            mDrawable.setColor(Color.WHITE);
                            linearParams.gravity = Gravity.CENTER;
                            // lineHeight / 2 is integer division, so an odd height rounds down.
                            mDrawable.setCornerRadius(VerticalCalendarWidget.lineHeight / 2);

                            int color = 0;
                            // An unparseable border-color falls back to red instead of throwing.
                            try {
                                color = Color.parseColor(VerticalCalendarWidget.styleMap.get("border-color"));
                            } catch (Exception e) {
                                color = Color.parseColor("#ff0000");
                            }
                            mDrawable.setStroke(1, color);
                            cellView.getDayOfMonthTextView().setBackground(mDrawable);

                        } else {
                            // Without the corner style, the text is vertically placed by padding
                            // derived from its font metrics. With top -30, bottom 8 and lineHeight
                            // 60, offsetY is 38 - 8 = 30 and the bottom padding is (60 - 30) / 2 =
                            // 15.
                            cellView.getDayOfMonthTextView().setBackgroundColor(Color.TRANSPARENT);

                            Paint.FontMetrics fontMetrics = cellView.getDayOfMonthTextView().getPaint().getFontMetrics();

                            if (lineHeight > 40) {
                                float usedFontHeight = fontMetrics.bottom - fontMetrics.top;
                                float offsetY = usedFontHeight - fontMetrics.bottom;
                                float lineHeightOffsetY = (lineHeight - offsetY) / 2;
                                cellView.getDayOfMonthTextView().setPadding(0, 0, 0, (int) lineHeightOffsetY);
                            } else {
                                // For lineHeight 40 or less, the top padding is also pulled up by
                                // ratio times the offset. With offset 5 and ratio 0.75, the top
                                // becomes -3 and the bottom becomes 5 + 3 = 8 on Lollipop and
                                // later, or stays 5 on older versions.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    float usedFontHeight = fontMetrics.bottom - fontMetrics.top;
                                    float offsetY = usedFontHeight - fontMetrics.bottom;
                                    float lineHeightOffsetY = (lineHeight - offsetY) / 2;
                                    cellView.getDayOfMonthTextView().setPadding(0, -(int) (ratio * lineHeightOffsetY), 0, (int) lineHeightOffsetY + (int) (ratio * lineHeightOffsetY));
                                } else {
                                    float usedFontHeight = fontMetrics.bottom - fontMetrics.top;
                                    float offsetY = usedFontHeight - fontMetrics.bottom;
                                    float lineHeightOffsetY = (lineHeight - offsetY) / 2;
                                    cellView.getDayOfMonthTextView().setPadding(0, -(int) (ratio * lineHeightOffsetY), 0, (int) lineHeightOffsetY);
                                }
                            }
                        }

                        // Per-date options are applied after the style defaults, so they override
                        // them. "color" and "backgroundColor" must hold strings that
                        // Color.parseColor accepts, since it throws on others.
                        if (opts != null) {
                            String fontColor = opts.getString("color");
                            String backgroundColor = opts.getString("backgroundColor");
                            cellView.getDayOfMonthTextView().setTextColor(Color.parseColor(fontColor));

                            if ("true".equals(VerticalCalendarWidget.styleMap.get("corner"))) {
                                GradientDrawable mDrawable = new GradientDrawable();
                                mDrawable.setColor(Color.parseColor(backgroundColor));
                                // This radius is scaled by TinyContext.ratio and divided as a
                                // float.
                                mDrawable.setCornerRadius(VerticalCalendarWidget.lineHeight * TinyContext.ratio / 2.0f);
                                cellView.getDayOfMonthTextView().setBackground(mDrawable);
                            } else {
                                cellView.getDayOfMonthTextView().setBackgroundColor(Color.parseColor(backgroundColor));
                            }

                            // A "tip" replaces the today or lunar line built earlier, and the same
                            // ratio scale is applied to it.
                            if (opts.contains("tip")) {
                                String tipString = opts.getString("tip");
                                SpannableString ss1 = new SpannableString(tipString + "\n" + dayNumberText);
                                ss1.setSpan(new RelativeSizeSpan(ratio), 0, tipString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                cellView.getDayOfMonthTextView().setText(ss1);
                            }
                        }

                        // Decorators run last and in list order, so their output overrides
                        // everything above. They run only for cells without an image.
                        if (decorators != null) {
                            for (CalendarCellDecorator decorator : decorators) {
                                decorator.decorate(cellView, date);
                            }
                        }
                    }
                }
            } else {
                // Hides week slots beyond this month's row count.
                weekRow.setVisibility(GONE);
            }
        }

        // Typefaces are applied after all cells are bound, and only when given.
        if (titleTypeface != null) {
            title.setTypeface(titleTypeface);
        }

        if (dateTypeface != null) {
            grid.setTypeface(dateTypeface);
        }

        long end = System.currentTimeMillis();
        Logr.d("MonthView.init took %d ms", (end - start));
    }

    /**
     * These setters forward to grid or title, so they work only after onFinishInflate has bound
     * those views.
     */
    public void setDividerColor(int color) {
        grid.setDividerColor(color);
    }

    public void setDayBackground(int resId) {
        grid.setDayBackground(resId);
    }

    public void setDayTextColor(int resId) {
        grid.setDayTextColor(resId);
    }

    public void setDayViewAdapter(DayViewAdapter adapter) {
        grid.setDayViewAdapter(adapter);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setDisplayHeader(boolean displayHeader) {
        grid.setDisplayHeader(displayHeader);
    }

    public void setHeaderTextColor(int color) {
        grid.setHeaderTextColor(color);
    }

    /**
     * Handed to every week row in init. It receives the descriptor of a clicked day.
     */
    public interface Listener {
        void handleClick(MonthCellDescriptor cell);
    }
}
