/*
 * Draws a scrollable combined chart: overlapping bar series grouped by category against a left
 * value axis, and a polyline of the ratio between the first two series against a right percentage
 * axis. Data and styling arrive through the two setParam overloads. A data update requests layout,
 * so onLayout captures the size and initMeasure derives the ratios, rounded tick labels via
 * standard, axis margins, bar widths and scroll limits. dispatchDraw reads those fields each
 * frame, shifting all category content by leftMoving and masking the side margins before the Y
 * labels go on top. Touch drags and a background deceleration thread change leftMoving, and an
 * optional ValueAnimator grows heights through currentXY.
 */
package cn.valbetor.embed.tecombinachartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

/**
 * Most geometry fields are computed in initMeasure and its helpers and then read by the draw
 * methods during dispatchDraw, so changes to how one is derived affect every layer that uses it.
 */
public class TECombinaChartEmbed extends Embed {


    /**
     * Measured view size, refreshed in onLayout before initMeasure splits it into plot area and
     * margins.
     */
    private float width;
    private float height;


    //私有参数
    private float yOriginTop = tool.getNativeSize(30f);
    /**
     * Pixel Y of the X axis: the view height minus the X-label height and two paddings, set near
     * the end of initMeasure.
     */
    private float yOriginBottom;
    /**
     * Left edge of the plot area: the pixel width of the Y label with the most characters, plus
     * two paddings.
     */
    private float xOriginL;
    /**
     * Right edge of the plot area: the view width minus the width of the percentage label with the
     * most characters and two paddings.
     */
    private float xOriginR;
    private float padding = tool.getNativeSize(5f);
    private float axisWidth = tool.getNativeSize(1f);
    private String axisColor = "#b6b2b2";
    private float axisTestSize = 24;
    /**
     * Pixel height of one Y tick row: the plot height divided by the number of Y labels.
     */
    private float eachYWidth;
    /**
     * Pixel width of one category group: either the plot width split evenly, or space plus the
     * footprint of two overlapping bars.
     */
    private float eachXWidth;
    private float lineWidth = tool.getNativeSize(2f);
    private String lineColor = "#2ac8c2";
    private float lineTestSize = 30;
    /**
     * Width of a single bar; when it is zero or barWidthAuto is set, initMeasure derives it from
     * eachXWidth.
     */
    private float barWidth;
    /**
     * True once the width was derived rather than given; a barWidth option clears it so the given
     * width is laid out instead.
     */
    private boolean barWidthAuto;
    private String backgroundColor = "#ffffff";
    /**
     * 当前高度占总高度的比例数
     */
    private float currentXY = 1;
    /**
     * First created in initMeasure, and only when the longest X title is too wide for its group;
     * once non-null it switches drawBottomAxis to wrapped titles.
     */
    private StaticLayout staticLayout;
    /**
     * 滑动距离
     */
    private float leftMoving;
    /**
     * 最大右边界
     */
    private float maxRight;
    /**
     * 最小右边界
     */
    private float minRight;
    /**
     * 柱体重叠比例
     */
    private float coverDec;
    /**
     * 记录上次触摸时X坐标位置
     */
    private float lastPointX;


    /**
     * Paints are reused across frames, and several draw methods share textPaint, so each method
     * sets the colour and text size it needs before drawing.
     */
    private Paint axisPaint = new Paint();
    private Paint barPaint;
    private Paint linePaint;
    private TextPaint textPaint;
    private Path linePath;
    private Paint borderPaint;




    //对外暴露的参数
    /**
     * 柱体数值文字颜色
     */
    private String barTxtColor;
    /**
     * 坐标轴单位--用于Y轴
     */
    private String unit;
    /**
     * 是否显示动画
     */
    private boolean animation;
    /**
     * 动画时长
     */
    private long duration = 2000L;
    /**
     * 是否有左侧y轴
     */
    private boolean hasY1 = false;
    /**
     * 是否有右侧y轴
     */
    private boolean hasY2 = false;
    /**
     * 是否不绘制贯穿背景的Y轴刻度线
     */
    private boolean noFullScaleY = true;
    /**
     * 图组之间的间距
     */
    private float space;

    /**
     * 图组信息
     */
    List<Bar> barList = new ArrayList<>();

    /**
     * X轴数据
     */
    String[] coordinateX = {"经济利润年累计", "各项贷款年日均", "各项存款年日均", "不良贷款降压"};
    /**
     * Y轴数据
     */
    String[] coordinateY = {"10", "20", "30", "40"};
    /**
     * y轴的比例
     */
    String[] coordinateY2 = {"25%", "50%", "75%", "100%"};
    /**
     * 图数据和线数据百分比值
     */
    float[] percent = {0.6f, 0.5f, 0.7f, 1f};

    /**
     * y轴区分跳数
     */
    private int gap = 6;


    /**
     * 当前滚动的位移
     */
    private float movingThisTime = 0;


    /**
     * 构造函数
     */


    public TECombinaChartEmbed(Context context, TmlElement element) {
        super(context, element);

        // Axis, tick and grid lines all share this stroke width.
        axisPaint.setStrokeWidth(axisWidth);

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setTextSize(axisTestSize);
        textPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        linePath = new Path();

        borderPaint = new Paint();
        // borderPaint takes backgroundColor here and again before each draw.
        borderPaint.setColor(Color.parseColor(backgroundColor));
        borderPaint.setStyle(Paint.Style.FILL);

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The size must be captured before initMeasure, which divides width and height into
        // margins and the plot area.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        initMeasure();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Clamp the scroll offset first, so every layer below uses the same bounded leftMoving.
        checkTheLeftMoving();

        borderPaint.setColor(Color.parseColor(backgroundColor));
        canvas.drawRect(0, 0, width, height, borderPaint);

        axisPaint.setColor(Color.parseColor(axisColor));
        canvas.drawLine(xOriginL, yOriginBottom, xOriginR, yOriginBottom, axisPaint);
        // Grid and tick lines are drawn before the bars, so the bars paint over them.
        drawScale(canvas);
        drawBars(canvas);
        drawLines(canvas);
        // Bar value labels appear only while a barValueColor is set.
        if (null != barTxtColor) {
            drawBarText(canvas);
        }
        drawBottomAxis(canvas);


        if (hasY1) {
            canvas.drawLine(xOriginL, yOriginBottom, xOriginL, yOriginTop, axisPaint);
        }
        if (hasY2) {
            canvas.drawLine(xOriginR, yOriginBottom, xOriginR, yOriginTop, axisPaint);
        }


        // Repainting both side margins with the background hides bars, line points and X titles
        // that scrolling has pushed past either edge of the plot; the Y labels are drawn after
        // this so they stay visible.
        canvas.drawRect(0, 0, xOriginL, height, borderPaint);
        canvas.drawRect(xOriginR, 0, width, height, borderPaint);


        drawLeftYAxis(canvas);
        drawRightYAxis(canvas);
    }

    /**
     * 接收outter的传参数
     *
     * @param key
     * @param val
     */
    @Override
    public void setParam(String key, Object val) {
        super.setParam(key, val);

        // Titles replace coordinateX and barData replaces the bars in barList.
        if (key.equals("data")) {
            V8Object data = (V8Object) val;

            if (data.contains("title")) {
                V8Array title = data.getArray("title");
                // The number of titles sets the number of groups, since initMeasure divides the
                // plot width by coordinateX.length.
                coordinateX = new String[title.length()];
                for (int i = 0; i < title.length(); i++) {
                    coordinateX[i] = title.getString(i);
                }
            }



            if (data.contains("barData")) {
                V8Array barData = data.getArray("barData");
                // Clearing first makes barData replace the series entirely. The front flag is
                // stored as a string and later compared with "true" and "false" in initPercent.
                barList.clear();
                for (int i = 0; i < barData.length(); i++) {
                    Bar bar = new Bar();
                    bar.barColor = barData.getObject(i).getString("color");
                    bar.barFront = barData.getObject(i).getString("front");
                    V8Array arrayData = barData.getObject(i).getArray("data");
                    bar.data = new float[arrayData.length()];
                    for (int j = 0; j < arrayData.length(); j++) {
                        // Values are narrowed from double to float.
                        bar.data[j] = (float) arrayData.getDouble(j);
                    }

                    barList.add(bar);
                }
            }


            // requestLayout leads to onLayout, which reruns initMeasure on the new data.
            requestLayout();

            // With animation on, heights start at zero and grow to full; otherwise currentXY is
            // set straight to full height.
            if (animation) {
                animation();
            } else {
                currentXY = 1;
            }
        } else if (key.equals("options")) {
            V8Object data = (V8Object) val;

            // Each option keeps its current value when its key is absent. Values arrive as strings
            // and are parsed, so a non-numeric number throws the parser's NumberFormatException.
            animation = data.contains("animation") ? Boolean.parseBoolean(data.getString("animation")) : animation;
            duration = data.contains("duration") ? Long.parseLong(data.getString("duration")) : duration;
            unit = data.contains("unit") ? data.getString("unit") : unit;
            lineColor = data.contains("valueTextColor") ? data.getString("valueTextColor") : lineColor;
            // Text sizes go through Integer.parseInt, so a fractional string such as "12.5" throws
            // rather than rounding.
            lineTestSize = data.contains("valueTextSize") ? tool.getNativeSize(Integer.parseInt(data.getString("valueTextSize"))) : lineTestSize;
            axisColor = data.contains("axisColor") ? data.getString("axisColor") : axisColor;
            axisTestSize = data.contains("axisTestSize") ? tool.getNativeSize(Integer.parseInt(data.getString("axisTestSize"))) : axisTestSize;
            space = data.contains("spacing") ? tool.getNativeSize(Float.parseFloat(data.getString("spacing"))) : space;
            barWidth = data.contains("barWidth") ? tool.getNativeSize(Float.parseFloat(data.getString("barWidth"))) : barWidth;
            // Any barWidth option turns off automatic width, so initMeasure lays out the given
            // width and may enable scrolling.
            barWidthAuto = data.contains("barWidth") ? false : barWidthAuto;
            hasY1 = data.contains("yLeft") ? Boolean.parseBoolean(data.getString("yLeft")) : hasY1;
            hasY2 = data.contains("yRight") ? Boolean.parseBoolean(data.getString("yRight")) : hasY2;
            noFullScaleY = data.contains("noBackgroundScale") ? Boolean.parseBoolean(data.getString("noBackgroundScale")) : noFullScaleY;
            gap = data.contains("scaleNum") ? Integer.parseInt(data.getString("scaleNum")) : gap;
            coverDec = data.contains("coverDecimals") ? Float.parseFloat(data.getString("coverDecimals")) : coverDec;
            backgroundColor = data.contains("backgroundColor") ? data.getString("backgroundColor") : backgroundColor;
            // Unlike the other options, barValueColor falls back to null when absent, which turns
            // bar value text off on every options call that omits it.
            barTxtColor = data.contains("barValueColor") ? data.getString("barValueColor") : null;


        }
    }


    /**
     * 用户访问字符串
     *
     * @param paramName
     * @param val
     */
    @Override
    public void setParam(String paramName, String val) {
        super.setParam(paramName, val);

        // Sets one option by name, parsed as in the options object; unknown names change nothing
        // here, and barTxtColor is left alone unless it is the one named.
        if (paramName.equals("animation")) {
            animation = Boolean.parseBoolean(val);
        } else if (paramName.equals("duration")) {
            duration = Long.parseLong(val);
        } else if (paramName.equals("unit")) {
            unit = val;
        } else if (paramName.equals("valueTextColor")) {
            lineColor = val;
        } else if (paramName.equals("valueTextSize")) {
            lineTestSize = tool.getNativeSize(Integer.parseInt(val));
        } else if (paramName.equals("axisColor")) {
            axisColor = val;
        } else if (paramName.equals("axisTestSize")) {
            axisTestSize = tool.getNativeSize(Integer.parseInt(val));
        } else if (paramName.equals("spacing")) {
            space = tool.getNativeSize(Float.parseFloat(val));
        } else if (paramName.equals("barWidth")) {
            barWidth = tool.getNativeSize(Float.parseFloat(val));
            barWidthAuto = false;
        } else if (paramName.equals("yLeft")) {
            hasY1 = Boolean.parseBoolean(val);
        } else if (paramName.equals("yRight")) {
            hasY2 = Boolean.parseBoolean(val);
        } else if (paramName.equals("noBackgroundScale")) {
            noFullScaleY = Boolean.parseBoolean(val);
        } else if (paramName.equals("scaleNum")) {
            gap = Integer.parseInt(val);
        } else if (paramName.equals("coverDecimals")) {
            coverDec = Float.parseFloat(val);
        } else if (paramName.equals("backgroundColor")) {
            backgroundColor = val;
        } else if (paramName.equals("barValueColor")) {
            barTxtColor = val;
        }


    }


    /**
     * 计算和初始化所有的尺寸
     */
    private void initMeasure() {
        //基本条件判断
        if (barList.size() == 0) {
            // With no bars there is nothing to scale, and every layout field keeps its earlier
            // value.
            return;
        }


        //生成百分比数组--坐标Y2的值(对Y2自动计算)
        initPercent();

        //计算大致度量衡的Y坐标
        initCoordinateY();

        //计算大致度量衡的Y2坐标
        initCoordinateY2();

        //计算Y轴所占宽度
        textPaint.setTextSize(axisTestSize);

        //找到最长的文字
        int longest = 0;
        // The margins are measured from the new labels, so the three init calls above must run
        // first. "Longest" means most characters, not widest in pixels.
        for (int i = 0; i < coordinateY.length; i++) {
            longest = coordinateY[i].length() > coordinateY[longest].length() ? i : longest;
        }

        //计算Y1大致所占大小
        xOriginL = getTextRect(coordinateY[longest], textPaint).width() + padding * 2;


        //找到最长的文字--用于计算Y2大致所占大小
        int longer = 0;
        for (int i = 0; i < coordinateY2.length; i++) {
            longer = coordinateY2[i].length() > coordinateY2[longer].length() ? i : longer;
        }

        //计算Y2大致所占大小
        xOriginR = width - (getTextRect(coordinateY2[longer], textPaint).width() + padding * 2);


        //初始化柱状体宽度
        if (0 == barWidth || barWidthAuto) {

            //计算每个图组所占宽度
            eachXWidth = ((xOriginR - xOriginL) / coordinateX.length);

            // Auto mode: groups split the plot evenly, and an unset space defaults to a sixth of a
            // group.
            space = (0 == space ? eachXWidth / 6 : space);

            // Two bars overlapping by coverDec of a width occupy (2 - coverDec) widths; e.g.
            // eachXWidth 120, space 20 and coverDec 0.5 give 100 / 1.5 ≈ 66.7.
            barWidth = (eachXWidth - space) / (2 - coverDec);
            barWidthAuto = true;

            // Equal bounds make the scroll range zero, so checkTheLeftMoving pins leftMoving to 0.
            minRight = maxRight = xOriginR;

        } else {

            // Fixed-width mode: an unset space falls back to a sixth of the eachXWidth left from
            // the previous layout.
            space = (0 == space ? eachXWidth / 6 : space);

            //计算每个图组所占宽度
            eachXWidth = space + (2 - coverDec) * barWidth;


            // maxRight is where the content would end, using the last bar's data length as the
            // group count, plus half a space. E.g. xOriginL 40, eachXWidth 100, 8 values and space
            // 20 give 40 + 800 + 10 = 850, so with xOriginR 600 the content can scroll 250 px.
            maxRight = xOriginL + eachXWidth * barList.get(barList.size() - 1).data.length + space / 2;
            minRight = xOriginR;

            // If everything fits, the auto layout is used and scrolling is disabled. barWidthAuto
            // stays false, so the next layout re-enters the fixed branch with the width computed
            // here.
            if (maxRight <= xOriginR) {


                //计算每个图组所占宽度
                eachXWidth = ((xOriginR - xOriginL) / coordinateX.length);

                space = (0 == space ? eachXWidth / 6 : space);

                barWidth = (eachXWidth - space) / (2 - coverDec);

                minRight = maxRight = xOriginR;

            }
        }


        //找到最长的文字--用于计算X轴文字所占高度
        int longestX = 0;
        for (int i = 0; i < coordinateX.length; i++) {
            longestX = coordinateX[i].length() > coordinateX[longestX].length() ? i : longestX;
        }
        // When the title with the most characters is wider than a group minus its space, a
        // wrapping layout at that width measures how much height the titles need below the axis.
        if (getTextRect(coordinateX[longestX], textPaint).width() > eachXWidth - space) {
            staticLayout = new StaticLayout(coordinateX[longestX], textPaint, (int) (eachXWidth - space), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            yOriginBottom = height - staticLayout.getHeight() - padding * 2;
        } else {
            yOriginBottom = height - getTextRect(coordinateX[longestX], textPaint).height() - padding * 2;
        }


        // Tick rows divide the plot height evenly below the fixed yOriginTop margin.
        eachYWidth = ((yOriginBottom - yOriginTop) / coordinateY.length);


    }


    /**
     * 计算百分比--抽取产生百分比
     */
    private void initPercent() {
        // The length follows the first bar, and the second bar is read at the same indices. That
        // means at least two bars are needed, and the second must be at least as long as the
        // first.
        percent = new float[barList.get(0).data.length];
        for (int i = 0; i < percent.length; i++) {
            Bar bar1 = barList.get(0);
            Bar bar2 = barList.get(1);
            float zero = bar1.data[i];
            float one = bar2.data[i];
            // A front bar listed first and a back bar listed second swap places, so the front bar
            // sits at index 1 and drawBars paints it over the other. After that swap, later
            // indices take the else branch with the roles already exchanged, so every ratio is
            // front over back; e.g. 14 front with 20 back gives 0.7.
            if (bar1.barFront.equals("true") && bar2.barFront.equals("false")) {
                percent[i] = zero / one;
                barList.set(0, bar2);
                barList.set(1, bar1);
            } else {
                percent[i] = one / zero;
            }
        }

    }


    /**
     * 计算Y2轴刻度--百分比
     */
    private void initCoordinateY2() {
        if (percent == null || percent.length == 0) {
            return;
        }


        // Indices of the largest and smallest ratio; ties keep the first occurrence.
        int max = 0;
        int min = 0;
        for (int i = 0; i < percent.length; i++) {

            //找到最大值，找到最小值
            max = percent[i] > percent[max] ? i : max;
            min = percent[i] < percent[min] ? i : min;

        }

        // Ratios are scaled to whole percents by truncation before scaling. E.g. 0.75 and 0.5 give
        // standard(75, 50, 6) = 80, so the first label keeps its fraction from 80 / 6 while 40
        // prints as "40%".
        double range = percent[max];
        double shift = percent[min];

        //计算出最合适的顶轴值
        // Equal ratios scale from 0, since standard returns 0 for an empty range.
        double maxScale = standard((int) (range * 100), (int) (range * 100) > (int) (shift * 100) ? (int) (shift * 100) : 0, gap);

        // One label per tick, gap in all, replacing the defaults.
        coordinateY2 = new String[gap];

        for (int i = 0; i < coordinateY2.length; i++) {
            double v = (i + 1) * (maxScale) / gap;

            // Whole ticks drop their decimals; drawLines reads coordinateY2[0] as the ratio that
            // spans one eachYWidth, so the tick is not truncated.
            coordinateY2[i] = (v == (int) v ? String.valueOf((int) v) : String.valueOf((float) v)) + "%";

        }

    }


    /**
     * 计算Y轴刻度
     */
    private void initCoordinateY() {
        // Tracks the positions of the largest and smallest value across every bar, seeded with the
        // first bar's first value.
        int maxI = 0;
        int maxJ = 0;
        int minI = 0;
        int minJ = 0;
        for (int i = 0; i < barList.size(); i++) {
            float[] data = barList.get(i).data;
            for (int j = 0; j < data.length; j++) {

                //找到最大值，找到最小值
                if (data[j] > barList.get(maxI).data[maxJ]) {
                    maxI = i;
                    maxJ = j;
                }
                if (data[j] < barList.get(minI).data[minJ]) {
                    minI = i;
                    minJ = j;
                }

            }
        }

        // E.g. values from 14 to 46 with gap 6 give standard(46, 14, 6) = 60, so the labels run
        // 10, 20, …, 60.
        double range = barList.get(maxI).data[maxJ];
        double shift = barList.get(minI).data[minJ];

        //计算出最合适的顶轴值
        // Equal values scale from 0, since standard returns 0 for an empty range.
        double maxScale = standard(range, range > shift ? shift : 0, gap);

        coordinateY = new String[gap];


        for (int i = 0; i < coordinateY.length; i++) {
            double v = (i + 1) * (maxScale) / gap;
            int i1 = (int) Math.ceil(v);
            int i2 = (int) Math.floor(v);

            // The label is the tick value, without decimals when whole. drawBars and drawBarText read
            // coordinateY[0] as the data value that spans one eachYWidth.
            coordinateY[i] = i1 == i2 ? String.valueOf(i2) : String.valueOf((float) v);

        }

    }


    /**
     * 绘制线
     *
     * @param canvas
     */
    private void drawLines(Canvas canvas) {

        // Pixels per unit of ratio. E.g. a first label of 12.5% gives eachYWidth / 0.125, so a
        // ratio of 0.5 sits four rows up.
        float baseY = eachYWidth / (Float.parseFloat(coordinateY2[0].replace("%", "")) * 0.01f);

        linePath.reset();
        linePath.incReserve(percent.length);


        // The line and its value labels share lineColor, and textPaint switches to the value text
        // size until a later draw method resets it.
        linePaint.setColor(Color.parseColor(lineColor));
        textPaint.setColor(Color.parseColor(lineColor));
        textPaint.setTextSize(lineTestSize);
        for (int i = 0; i < percent.length; i++) {

            // Each point sits at the centre of its group, moved by the scroll offset, and its
            // height scales with currentXY during animation.
            if (0 == i) {
                //如果是第一个值
                linePath.moveTo(xOriginL + eachXWidth * (i + 1) - eachXWidth / 2 - leftMoving, yOriginBottom - percent[i] * baseY * currentXY);
            } else {
                linePath.lineTo(xOriginL + eachXWidth * (i + 1) - eachXWidth / 2 - leftMoving, yOriginBottom - percent[i] * baseY * currentXY);
            }

            // Truncates the ratio to two decimals of a percent, so 0.5 prints as "50.0%".
            String s = (int) (percent[i] * 10000) / 100d + "%";
            Rect r = getTextRect(s, textPaint);
            // The label's right edge sits at the group's right edge minus the overlapped part of a
            // bar, and its baseline sits padding above the point.
            canvas.drawText(s, xOriginL + eachXWidth * (i + 1) - barWidth * coverDec - r.width() - leftMoving, yOriginBottom - (percent[i] * baseY) * currentXY - padding, textPaint);

            // The path is stroked on every pass, so earlier segments are repainted each time and
            // the last pass shows the whole line.
            canvas.drawPath(linePath, linePaint);

        }

    }


    /**
     * 绘制直方体
     *
     * @param canvas
     */
    private void drawBars(Canvas canvas) {

        // Pixels per data unit, because the first tick value spans one eachYWidth; with ticks of
        // 10, a value of 46 stands 4.6 rows tall.
        float baseY = eachYWidth / Float.parseFloat(coordinateY[0]);
        for (int i = 0; i < barList.size(); i++) {
            Bar bar = barList.get(i);
            float[] coor = new float[bar.data.length];
            for (int j = 0; j < bar.data.length; j++) {
                coor[j] = bar.data[j] * baseY;

                //计算某Y轴两侧端点值
                float left = xOriginL + eachXWidth * (j + 1) - barWidth - (i * barWidth * (1 - coverDec)) - space / 2 - leftMoving;
                // Bar 0 ends half a space before its group's right edge, and each later bar shifts
                // left by barWidth * (1 - coverDec). With coverDec 0.5 the second bar overlaps
                // half of the first, and because it is drawn later it covers that half.
                float right = xOriginL + eachXWidth * (j + 1) - (i * barWidth * (1 - coverDec)) - space / 2 - leftMoving;

                // An unparseable colour string makes Color.parseColor throw
                // IllegalArgumentException during drawing.
                barPaint.setColor(Color.parseColor(bar.barColor));


                //左上，右下点坐标
                canvas.drawRect(left, yOriginBottom - (coor[j]) * currentXY, right, yOriginBottom, barPaint);
            }
        }


    }


    /**
     * 绘制Bar对应文字
     *
     * @param canvas
     */
    private void drawBarText(Canvas canvas) {

        float baseY = eachYWidth / Float.parseFloat(coordinateY[0]);
        textPaint.setColor(Color.parseColor(barTxtColor));
        textPaint.setTextSize(lineTestSize);
        for (int i = 0; i < barList.size(); i++) {
            Bar bar = barList.get(i);
            float[] coor = new float[bar.data.length];
            for (int j = 0; j < bar.data.length; j++) {
                coor[j] = bar.data[j] * baseY;

                // Values print truncated to whole numbers, e.g. 46.8 prints as 46.
                String s = String.valueOf((int) bar.data[j]);


                Rect r = getTextRect(s, textPaint);
                // Centred over its bar using the same left shift as drawBars, half a bar in from
                // the bar's right edge, with the baseline padding above the animated bar top.
                canvas.drawText(s, xOriginL + eachXWidth * (j + 1) - barWidth / 2 - (i * barWidth * (1 - coverDec)) - space / 2 - leftMoving - r.width()/2, yOriginBottom - padding - (coor[j]) * currentXY, textPaint);

            }
        }


    }


    /**
     * 绘制底部坐标值
     *
     * @param canvas
     */
    private void drawBottomAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        // temp steps to each group's right edge.
        float temp = xOriginL;
        for (int i = 0; i < coordinateX.length; i++) {
            temp += eachXWidth;


            // Wrapped mode builds a layout per title at the full group width.
            // StaticLayout.getWidth returns that width, so the shift lands on the group's left
            // edge and ALIGN_CENTER centres each line.
            if (null != staticLayout) {
                staticLayout = new StaticLayout(coordinateX[i], textPaint, (int) (eachXWidth), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

                canvas.save();
                //文字保持居中
                canvas.translate(temp - (eachXWidth + staticLayout.getWidth()) / 2 - leftMoving, yOriginBottom + padding);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                Rect r = getTextRect(coordinateX[i], textPaint);
                // Single-line titles are centred on their group and placed one text height plus
                // padding below the axis.
                canvas.drawText(coordinateX[i], temp - eachXWidth / 2 - r.width() / 2 - leftMoving, yOriginBottom + r.height() + padding, textPaint);
            }
        }
    }


    /**
     * 绘制刻度线
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas) {

        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        //X轴刻度线
        float temp = xOriginL;
        for (int i = 0; i < coordinateX.length; i++) {
            temp += eachXWidth;
            // X ticks mark each group's right edge, rise 10 px from the axis and move with
            // scrolling.
            canvas.drawLine(temp - leftMoving, yOriginBottom, temp - leftMoving, yOriginBottom - 10, axisPaint);
        }


        //标注Y坐标轴刻度线
        float temp2 = yOriginBottom;
        // Y rows stay fixed while scrolling: full-width grid lines when noFullScaleY is false,
        // otherwise 10 px stubs pointing inward from both plot edges.
        for (int i = 0; i < coordinateY.length; i++) {
            temp2 -= eachYWidth;
            if (!noFullScaleY) {
                canvas.drawLine(xOriginL, temp2, xOriginR, temp2, axisPaint);
            } else {
                canvas.drawLine(xOriginL, temp2, xOriginL + 10, temp2, axisPaint);
                canvas.drawLine(xOriginR, temp2, xOriginR - 10, temp2, axisPaint);
            }

        }


    }

    /**
     * 绘制主坐标轴的Y2刻度
     *
     * @param canvas
     */
    private void drawRightYAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        //初次绘制主坐标轴的Y轴，所绘制刻度不是零起始点
        float basey = yOriginBottom;
        // Labels are centred on their rows by half the text height, and the "0%" origin label is
        // added once, on the first pass.
        for (int i = 0; i < coordinateY2.length; i++) {
            basey -= eachYWidth;
            Rect r = getTextRect(coordinateY2[i], textPaint);
            canvas.drawText(coordinateY2[i], xOriginR + padding, basey + r.height() / 2, textPaint);

            if (0 == i) {

                //绘制0刻度启始点
                r = getTextRect("0%", textPaint);
                canvas.drawText("0%", xOriginR + padding, yOriginBottom + r.height() / 2, textPaint);
            }
        }

    }


    /**
     * 绘制主坐标轴的Y刻度
     *
     * @param canvas
     */
    private void drawLeftYAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        //初次绘制主坐标轴的Y轴，所绘制刻度不是零起始点
        float basey = yOriginBottom;
        // Same row placement as the right axis, right-aligned against the plot's left edge.
        for (int i = 0; i < coordinateY.length; i++) {
            basey -= eachYWidth;
            Rect r = getTextRect(coordinateY[i], textPaint);
            canvas.drawText(coordinateY[i], xOriginL - r.width() - padding, basey + r.height() / 2, textPaint);

            if (0 == i) {

                //绘制0刻度启始点
                r = getTextRect("0", textPaint);
                canvas.drawText("0", xOriginL - r.width() - padding, yOriginBottom + r.height() / 2, textPaint);
            }
        }

        // The unit is drawn in the top-left margin, just under yOriginTop, and only when it is
        // non-empty.
        if (null != unit && !unit.equals("")) {
            //绘制单位
            Rect rUnit = getTextRect(unit, textPaint);
            canvas.drawText(unit, xOriginL - rUnit.width() - padding, yOriginTop + rUnit.height(), textPaint);
        }

    }


    /**
     * 计算文字所占空间大小
     *
     * @param s--文字内容
     * @param p--画笔
     * @return 文字所占的rect大小
     */
    public Rect getTextRect(String s, Paint p) {
        // Uses Paint.getTextBounds, so width and height are of the inked glyphs at the paint's
        // current text size.
        Rect r = new Rect();
        p.getTextBounds(s, 0, s.length(), r);
        return r;
    }


    /**
     * 根据最大值最小值寻找出最合适刻度
     *
     * @param cormax        最大值
     * @param cormin        最小值
     * @param cornumber     刻度数
     * @return 顶轴值
     */
    public double standard(double cormax, double cormin, double cornumber) {

        Log.d("zhangsan---", "cormax:--" + cormax + "--cormin:--" + cormin + "--cornumber:--" + cornumber);

        double corstep;
        double temp;
        double tmpnumber;

        // An empty or inverted range yields 0 instead of a scale.
        if (cormax <= cormin) {
            corstep = 0f;
            return corstep;
        }

        // Raw step per tick. temp then becomes a power of ten no smaller than it: an exact power
        // keeps itself, and anything else goes up from its truncated log10.
        corstep = (cormax - cormin) / cornumber;
        if (Math.pow(10, (int) (Math.log(corstep) / Math.log(10))) == (corstep)) {

            temp = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)));

        } else {

            temp = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)) + 1);

        }
        corstep = corstep / temp;
        // The step, scaled into that decade, snaps up to 0.1, 0.2, 0.25, 0.5 or 1 of it. E.g. 32 /
        // 6 ≈ 5.33 gives temp 10, 0.533 snaps to 1, and the step becomes 10.
        if (corstep >= 0 && corstep <= 0.1) {
            corstep = 0.1;
        } else if (corstep >= 0.100001 && corstep <= 0.2) {
            corstep = 0.2;
        } else if (corstep >= 0.200001 && corstep <= 0.25) {
            corstep = 0.25;
        } else if (corstep >= 0.250001 && corstep <= 0.5) {
            corstep = 0.5;
        } else {
            corstep = 1;
        }


        corstep = corstep * temp;
        // The minimum rounds down to a multiple of the step (away from zero when negative) and the
        // maximum rounds up, e.g. 14 becomes 10 and 46 becomes 50.
        if ((int) (cormin / corstep) != (cormin / corstep)) {
            if (cormin < 0) {
                cormin = Math.ceil(Math.abs(cormin / corstep)) * (-1) * corstep;
            } else {
                cormin = (int) Math.abs(cormin / corstep) * corstep;
            }
        }

        if ((int) (cormax / corstep) != (cormax / corstep)) {
            cormax = (int) (cormax / corstep + 1) * corstep;
        }
        tmpnumber = (cormax - cormin) / corstep;
        double extranumber;
        // If fewer than cornumber steps result, the missing ones are split between both ends, with
        // an odd one going to the top. E.g. 10 to 50 is 4 steps of 10, 2 short, so the top becomes
        // 60; only the top is returned.
        if (tmpnumber < cornumber) {
            extranumber = cornumber - tmpnumber;
            if (extranumber % 2 == 0) {
                cormax = cormax + (int) (extranumber / 2) * corstep;
                cormin = cormin - (int) (extranumber / 2) * corstep;
            } else {
                cormax = cormax + ((int) (extranumber / 2) + 1) * corstep;
            }
        }
        return (float) cormax;


    }


    /**
     * 开启动画
     */
    public void animation() {
        //进行执行动画
        ValueAnimator value = ValueAnimator.ofFloat(0, 1);
        // DecelerateInterpolator makes the growth fast at first and slow near full height.
        value.setInterpolator(new DecelerateInterpolator());
        value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every frame rescales bar, value label and line heights through currentXY and
                // redraws.
                currentXY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        value.setDuration(duration).start();

    }


    /******************************************************************************************/
    //添加滑动事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen X, so the drag delta does not depend on the view's position.
                lastPointX = event.getRawX();
                // Reset so a tap without movement starts the scroll thread with a zero delta,
                // which stops it after one step.
                movingThisTime = 0;
                break;
            case MotionEvent.ACTION_MOVE:

                float currentPoint = event.getRawX();

                // Positive when the finger moves left. Every X position subtracts leftMoving, so
                // adding this delta shifts the content left with the finger.
                movingThisTime = (lastPointX - currentPoint);

                // Locked on the view, the same monitor the scroll thread and checkTheLeftMoving
                // use, so a drag and a running deceleration update leftMoving one at a time.
                synchronized (this) {
                    leftMoving += (movingThisTime);
                }

                lastPointX = currentPoint;

                // Clamping happens at the next dispatchDraw via checkTheLeftMoving.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Continues the motion on a background thread, starting from the last move's delta
                // as the per-frame speed.
                new Thread(new SmoothScrollThread(movingThisTime)).start();
                break;
            default:
                // Other actions go to the superclass; the three handled ones always claim the
                // event.
                return super.onTouchEvent(event);
        }
        return true;
    }


    /**
     * Gesture callbacks that claim down and single-tap events and decline scroll and fling;
     * dragging is handled in onTouchEvent.
     */
    private class RangeBarOnGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }
    }


    /**
     * 验证左侧移动总距离是否超出范围
     */
    private synchronized void checkTheLeftMoving() {

        //当发现横轴移动距离小于0-->让其复位0
        if (leftMoving < 0) {
            // Scrolling cannot go right of the starting position.
            leftMoving = 0;
        }

        //当发现横轴移动距离大于最大宽度-最小宽度-->让其停止移动
        if (leftMoving > maxRight - minRight) {
            // Nor can it go past the point where the end of the content meets xOriginR; when the
            // bounds are equal, the offset is pinned to 0.
            leftMoving = maxRight - minRight;
        }
    }


    /**
     * 平滑滚动线程类
     */
    private class SmoothScrollThread implements Runnable {
        /**
         * Per-frame scroll step in pixels, starting from the release delta.
         */
        float lastMoving;

        /**
         * Cleared once the step decays below 5 px.
         */
        boolean scrolling = true;

        private SmoothScrollThread(float lastMoving) {
            this.lastMoving = lastMoving;
            scrolling = true;
        }

        @Override
        public void run() {
            while (scrolling) {
                //当前时间
                long nowTime = System.currentTimeMillis();
                // Each frame keeps 90% of the step and truncates toward zero, e.g. 31 becomes 27,
                // 24, 21, 18 and so on.
                lastMoving = (int) (lastMoving * 0.9f);

                // Same monitor as the touch handler; checkTheLeftMoving is synchronized on it too,
                // and the reentrant lock is simply taken again.
                synchronized (TECombinaChartEmbed.this) {
                    leftMoving = leftMoving + lastMoving;
                    //验证滑动后的距离是否超出范围
                    checkTheLeftMoving();
                }

                //刷新
                postInvalidate();

                //判断图表滑动是否终止
                if (Math.abs(lastMoving) < 5) {
                    scrolling = false;
                }

                //上面代码执行的时间
                long afterTime = System.currentTimeMillis();

                //每20毫秒绘制一次
                if (afterTime - nowTime < 20L) {
                    // Sleeps out the rest of a 20 ms frame, so the loop takes at most about 50
                    // steps a second.
                    try {
                        Thread.sleep(20L - (afterTime - nowTime));
                    } catch (InterruptedException e) {
                        // An interruption only skips this wait; the loop still runs until the step
                        // decays.
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    /**
     * One bar series: a colour string, a front flag kept as text, and one value per group.
     * initPercent acts only on the exact strings "true" and "false".
     */
    class Bar {
        String barColor = "#ff0000";
        String barFront = "true";
        float[] data = new float[]{14, 22, 46, 31};
    }

}
