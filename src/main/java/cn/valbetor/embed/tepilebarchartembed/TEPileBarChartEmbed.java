/*
 * Draws a stacked, horizontally scrollable bar chart on a canvas, fed from V8 script objects
 * through setParam. The "data" parameter loads category labels and series, then stacks the series
 * into running totals once. Each layout pass runs initMeasure, which derives the y scale from the
 * top series and works out the axis origins, bar slots and scroll range. dispatchDraw paints
 * background, axis, ticks, bars, x labels, side masks and y labels in that order, shifting bars
 * and x labels left by leftMoving. Touch drags change leftMoving directly, and a background thread
 * continues the motion with a decaying fling, both clamped by checkTheLeftMoving under the
 * instance lock.
 */
package cn.valbetor.embed.tepilebarchartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

public class TEPileBarChartEmbed extends Embed {
    private float width;           //绘图宽度
    private float height;            //绘图高度

    /**
     * Fixed top margin: the highest tick sits eachYWidth below this y, and the unit caption is
     * drawn just under it.
     */
    private float yOriginTop = tool.getNativeSize(30); //原点y坐标（上）
    private float padding = tool.getNativeSize(5);       //间距
    private float axisWidth = tool.getNativeSize(1);     //坐标轴粗度
    private String axisColor = "#b6b2b2";              //坐标轴颜色
    private float axisTestSize = 24;                //坐标轴文字大小
    private String lineColor = "#2ac8c2";              //数值文字颜色
    private float lineTestSize = 30;                //数值文字大小
    private String backgroundColor = "#ffffff";        //背景色
    /**
     * Factor from 0 to 1 applied to every bar height; it stays 1 unless an animation is running.
     */
    private float currentXY = 1.f;                 //动画的当前值(支持缩放动画)
    /**
     * Number of y ticks; initCoordinateY builds exactly this many labels, and standard() uses it
     * as the step count.
     */
    private int gap = 6;                          //刻度轴的间隔数量
    private boolean animation;                          //用于判断是否进行动画
    private boolean hasY1 = false;                      //是否绘制左侧y轴
    /**
     * When true, only short 10 px ticks are drawn at both axis ends; when false, full-width grid
     * lines are drawn.
     */
    private boolean noFullScaleY = true;                //是否使坐标轴左右完全为空
    private String unit;                            //单位
    private long duration = 2000;                    //动画时长

    /**
     * Width of one category slot, equal to barWidth plus space whenever that sum fits on screen.
     */
    private float eachXWidth;                   //每个X轴间隔宽度
    private float eachYWidth;                   //每个Y轴间隔宽度

    private float xOriginL;          //原点X坐标(左)
    private float xOriginR;          //原点X坐标(右)
    private float yOriginBottom;        //原点Y坐标(底)

    /**
     * Series in draw order; after iniPileBarY each entry holds the cumulative total of itself and
     * all earlier series.
     */
    List<Bar> barList = new ArrayList<TEPileBarChartEmbed.Bar>();


    /**
     * Category labels under the bars; in the equal-division layout their count, not the data
     * length, sets the slot width.
     */
    String[] coordinateX = {"南昌", "上饶", "景德镇", "鹰潭", "新余", "赣州", "南昌", "宜春", "萍乡","九江","抚州"};
    /**
     * Y tick labels from lowest to highest tick; initCoordinateY replaces them once data exists.
     */
    String[] coordinateY = {"200", "400", "600", "800", "1000"};
    float[] pileBar={680,720,690,720,720,780,790,790,790,790,820};
    //bar宽度
    private float barWidth;
    //bar之间间隔
    private float space;
    //自动计算的bar宽度与间隔，以及用户设置的值
    private float autoBarWidth;
    private float autoSpace;
    /**
     * Last barWidth and space set by the caller (0 if never set), kept so that auto values can be
     * recomputed after a resize.
     */
    private float userBarWidth;
    private float userSpace;
    //y轴刻度的最大值
    private float maxValue;

    //允许左移的最小、最大值
    private float minRight;
    /**
     * Right end of the bar content with no scrolling; maxRight minus minRight is the farthest
     * leftMoving may go.
     */
    private float maxRight;
    /**
     * Raw screen x of the last touch event, used to turn each move into a delta.
     */
    private float lastPointX;
    /**
     * Horizontal scroll offset in pixels, subtracted from every bar and x-label position; kept
     * within 0 to maxRight minus minRight.
     */
    private float leftMoving;
    /**
     * Delta of the most recent move event, reused as the starting fling speed on finger up.
     */
    private float movingThisTime = 0.f;
    private SmoothScrollThread smoothScroll;

    private Paint axisPaint;
    private Paint barPaint;
    private TextPaint textPaint;
    private Paint borderPaint;

    /**
     * One borderPaint serves both for the background fill and for the masks that hide bars
     * scrolled past the axes.
     */
    public TEPileBarChartEmbed(Context context, TmlElement element) {
        super(context, element);
        axisPaint=new Paint();
        axisPaint.setStrokeWidth(axisWidth);

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint();
        textPaint.setTextSize(axisTestSize);
        textPaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor(backgroundColor));
        borderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are captured here, so every relayout recomputes the whole geometry from the
        // current data and options.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        initMeasure();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order matters: bars and x labels are drawn before the side masks so that scrolled-out
        // bars are hidden, and y labels come after the masks so they stay visible.
        super.dispatchDraw(canvas);

        //检查左移的范围
        checkTheLeftMoving();

        //绘制背景
        borderPaint.setColor(Color.parseColor(backgroundColor));
        canvas.drawRect(0, 0, width, height, borderPaint);
        //画坐标轴
        axisPaint.setColor(Color.parseColor(axisColor));
        canvas.drawLine(xOriginL, yOriginBottom, xOriginR, yOriginBottom, axisPaint);
        //画刻度线
        drawScale(canvas);
        //bar
        drawBars(canvas);
        //文字坐标轴
        drawBottomAxis(canvas);
        if (hasY1) {
            canvas.drawLine(xOriginL, yOriginBottom, xOriginL, yOriginTop, axisPaint);
        }
        //遮住X轴2侧超出的柱子
        canvas.drawRect(0, 0, xOriginL, height, borderPaint);
        // The right mask covers everything from the right axis end to the view edge.
        canvas.drawRect(xOriginR, 0, width, height, borderPaint);
        //Y轴文字
        drawLeftYAxis(canvas);
    }

    @Override
    public void setParam(String name, Object value) {
        super.setParam(name, value);

        // "title" is optional and replaces the categories; "barData" replaces all series, each
        // with an optional "color" and a required "data" array.
        if (name.equals("data")) {
            V8Object v8Object = (V8Object) value;
            if (v8Object.contains("title")) {
                V8Array title = v8Object.getArray("title");
                coordinateX = new String[title.length()];
                for (int i = 0; i < title.length(); i++) {
                    coordinateX[i] = title.getString(i);
                }
            }

            if (v8Object.contains("barData")) {
                V8Array array = v8Object.getArray("barData");
                barList.clear();
                for (int i = 0; i < array.length(); i++) {
                    Bar bar = new Bar();
                    V8Object obj = array.getObject(i);
                    // A series without "color" keeps the Bar default.
                    bar.barColor = obj.contains("color") ? obj.getString("color") : bar.barColor;

                    V8Array arrayData = obj.getArray("data");
                    bar.data = new float[arrayData.length()];
                    for (int j = 0; j < arrayData.length(); j++) {
                        bar.data[j] = (float) arrayData.getDouble(j);
                    }

                    barList.add(bar);
                }
                // Stacked once here; stacking on each layout would add the series again.
                iniPileBarY();
                requestLayout();
            }
            //动画
            if (animation) {
                // The animation only starts when "animation" was already true before this data
                // arrived; otherwise bars appear at full height.
                animation();
            } else {
                currentXY = 1;
            }
        } else if (name.equals("options")) {
            // Same keys as the string setParam overload; values are read as strings and parsed,
            // and no relayout is requested here.
            V8Object obj = (V8Object) value;

            animation = obj.contains("animation") ? Boolean.parseBoolean(obj.getString("animation")) : animation;
            duration = obj.contains("duration") ? Long.parseLong(obj.getString("duration")) : duration;
            unit = obj.contains("unit") ? obj.getString("unit") : unit;
            lineColor = obj.contains("valueTextColor") ? obj.getString("valueTextColor") : lineColor;
            lineTestSize = obj.contains("valueTextSize") ? tool.getNativeSize(Integer.parseInt(obj.getString("valueTextSize"))) : lineTestSize;
            axisColor = obj.contains("axisColor") ? obj.getString("axisColor") : axisColor;
            axisTestSize = obj.contains("axisTestSize") ? tool.getNativeSize(Integer.parseInt(obj.getString("axisTestSize"))) : axisTestSize;
            space = obj.contains("spacing") ? tool.getNativeSize(Float.parseFloat(obj.getString("spacing"))) : space;
            barWidth = obj.contains("barWidth") ? tool.getNativeSize(Float.parseFloat(obj.getString("barWidth"))) : barWidth;
            hasY1 = obj.contains("yLeft") ? Boolean.parseBoolean(obj.getString("yLeft")) : hasY1;
            noFullScaleY = obj.contains("noBackgroundScale") ? Boolean.parseBoolean(obj.getString("noBackgroundScale")) : noFullScaleY;
            gap = obj.contains("scaleNum") ? Integer.parseInt(obj.getString("scaleNum")) : gap;
            backgroundColor = obj.contains("backgroundColor") ? obj.getString("backgroundColor") : backgroundColor;
        }
    }

    @Override
    public void setParam(String name, String value) {
        // Sets single options by name; sizes pass through tool.getNativeSize, and unknown names
        // are ignored.
        super.setParam(name, value);

        if (name.equals("animation")) {   //"false或true"
            animation = Boolean.parseBoolean(value);
        } else if (name.equals("duration")) {   //动画时长（毫秒）
            duration = Long.parseLong(value);
        } else if (name.equals("unit")) {
            unit = value;
        } else if (name.equals("valueTextColor")) {  //数值文字颜色，#166CFF
            lineColor = value;
        } else if (name.equals("valueTextSize")) {  //数值文字大小，11
            lineTestSize = tool.getNativeSize(Integer.parseInt(value));
        } else if (name.equals("axisColor")) {  //坐标轴颜色，#6B6B6B
            axisColor = value;
        } else if (name.equals("axisTestSize")) {  //坐标轴文字大小，12
            axisTestSize = tool.getNativeSize(Integer.parseInt(value));
        } else if (name.equals("spacing")) {  //每个柱子的间隔参数
            space = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("barWidth")) {  //每个柱子的宽度参数
            barWidth = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("yLeft")) {  //“true”或“false”，是否绘制左侧y轴
            hasY1 = Boolean.parseBoolean(value);
        } else if (name.equals("noBackgroundScale")) {   //“true”或“false”，表示是否使坐标轴左右完全为空
            noFullScaleY = Boolean.parseBoolean(value);
        } else if (name.equals("scaleNum")) {   //表示坐标轴刻度间隔数量
            gap = Integer.parseInt(value);
        } else if (name.equals("backgroundColor")) {   //背景色
            backgroundColor = value;
        }
    }

    //测量
    private void initMeasure() {
        // Nothing to measure before data arrives (setParam("data") lays out again).
        if (barList.size() == 0) {
            return;
        }
        // The y labels must exist first, because their widest entry decides where the plot starts
        // on the left.
        initCoordinateY();
        // 获取y轴刻度中字数最多的一项,用于确定x轴开始位置
        int xmax = 0;
        for (int i = 0; i < coordinateY.length; i++) {
            if (coordinateY[i].length() > coordinateY[xmax].length()) {
                xmax = i;
            }
        }
        // 边界宽度 = 最长 y 坐标轴文字宽度 + 2*padding
        textPaint.setTextSize(axisTestSize);
        // The widest label is picked by character count, then measured in pixels at the axis text
        // size.
        xOriginL = getTextRect(coordinateY[xmax], textPaint).width() + 2 * padding;
        xOriginR = width - 2 * padding;
        //恢复用户设置的宽度与间隔，自动值每次重新计算
        if (barWidth != autoBarWidth) {
            // barWidth differs from the last auto value only if the caller set it, so it is saved;
            // otherwise the saved caller value (possibly 0) is restored so that the auto width is
            // recomputed for the new size.
            userBarWidth = barWidth;
        } else {
            barWidth = userBarWidth;
        }
        if (space != autoSpace) {
            userSpace = space;
        } else {
            space = userSpace;
        }

        // Equal division, for example 600 px of plot and 10 labels: eachXWidth 60, auto space 10,
        // barWidth 50, and maxRight equals minRight, so there is no scrolling.
        if (barWidth == 0) {           //未设置barWidth时根据宽度平分
            eachXWidth = (xOriginR - xOriginL) / coordinateX.length;
            space = space == 0 ? (autoSpace = eachXWidth / 6) : space;
            barWidth = autoBarWidth = eachXWidth - space;
            maxRight = xOriginR;
            minRight = maxRight;
        } else {
            // Fixed width, for example barWidth 40: auto space 8 and slot 48; with 20 points
            // maxRight is xOriginL + 964, so on a 600 px plot the scroll range is 364.
            space = space == 0 ? (autoSpace = barWidth / 5) : space;
            eachXWidth = barWidth + space;

            maxRight = xOriginL + eachXWidth * barList.get(0).data.length + space / 2;
            minRight = xOriginR;
            //当bar的个数不多时，按默认方式平分宽度
            if (maxRight <= xOriginR) {     //若显示不能超过一个界面，那就算作默认
                eachXWidth = (xOriginR - xOriginL) / coordinateX.length;
                space = space == 0 ? eachXWidth / 6f : space;
                barWidth = autoBarWidth = eachXWidth - space;
                maxRight = xOriginR;
                minRight = maxRight;
            }
        }

        //y轴刻度为绘图高度减去x轴刻度
        // 获取最大字数  用于比较文字显示的时候是否超过边界
        int xmax1 = 0;
        for (int i = 0; i < coordinateX.length; i++) {
            if (coordinateX[i].length() > coordinateX[xmax1].length()) {
                xmax1 = i;
            }
        }
        //如果出现文字显示超过边界的时候，选择用静态布局StaticLayout。边界高度
        if (getTextRect(coordinateX[xmax1], textPaint).width() > eachXWidth - space) {
            // The longest label is wrapped to the bar width, and its wrapped height reserves room
            // below the axis.
            StaticLayout layout_x = new StaticLayout(coordinateX[xmax1], textPaint, (int) (eachXWidth - space), Layout.Alignment.ALIGN_CENTER, 1.f, 0.0f, false);
            yOriginBottom = height - layout_x.getHeight() - 2 * padding;
        } else {
            // Otherwise the height of the first label's bounds sets the label band.
            yOriginBottom = height - getTextRect(coordinateX[0], textPaint).height() - 2 * padding;
        }

        // The plot height is split into equal tick intervals; the top tick lands on yOriginTop.
        eachYWidth = (yOriginBottom - yOriginTop) / coordinateY.length;
    }

    //将每组数据累加到前一组之上，得到堆叠高度
    private void iniPileBarY() {
        // Adds each series, already accumulated, onto the next at the same index: A [3,5], B
        // [2,1], C [4,0] give B [5,6] and C [9,6].
        if (barList.size() == 0) {
            return;
        }
        for (int i = 0; i < barList.size(); i++) {
            for (int j = 0; j < barList.get(i).data.length; j++) {
                // Positions beyond the previous series' length keep their own value.
                if (i > 0 && j < barList.get(i - 1).data.length) {
                    barList.get(i).data[j] += barList.get(i - 1).data[j];
                }
            }
        }
    }

    //Y轴最大数字确定
    private void initCoordinateY() {
        if (barList.size() == 0) {
            return;
        }

        int max = 0;
        int min = 0;
        // After stacking, the last series holds the totals, so its max and min give the scale
        // range.
        Bar tmpBar = barList.get(barList.size() - 1);
            for (int i = 0; i < tmpBar.data.length; i++) {
                if (tmpBar.data[max] < tmpBar.data[i]) {
                    max = i;
                }
                if (tmpBar.data[min] > tmpBar.data[i]) {
                    min = i;
                }
            }
        float max_1 = tmpBar.data[max];
        float min_1 = tmpBar.data[min];
        // The minimum is passed only if it is below the max, else 0; the result becomes the top of
        // a scale that starts at 0 at the baseline.
        float max_value = standard(max_1, max_1 > min_1 ? min_1 : 0, gap);
        maxValue = max_value;
        //根据刻度数量进行Y轴刻度细分，子刻度数值取整数
        coordinateY = new String[gap];
        int ceilValue;
        int floorValue;
        float tempYVale;
        for (int i = 0; i < coordinateY.length; i++) {
            tempYVale = (i + 1) * max_value / gap;
            ceilValue = (int) Math.ceil(tempYVale);
            floorValue = (int) Math.floor(tempYVale);

            // Labels are the floors of the tick values: max 1800 with 6 ticks gives 300, 600 …
            // 1800.
            coordinateY[i] = String.valueOf(floorValue);
        }
    }

    //获取文字所占的区域大小
    public android.graphics.Rect getTextRect(String text, Paint paint) {
        // Uses the paint's current text size, so callers set the size first.
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    //动画
    public void animation() {
        // Runs 0 to 1 over duration ms; each frame rescales every bar height through currentXY and
        // redraws.
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f);
        //开始很快就到顶，后面很慢
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //动画进度，从0到1
                currentXY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration).start();
    }

    //柱状图
    private void drawBars(Canvas canvas) {
        // Pixels per data unit. The scale maximum (maxValue) is coordinateY.length tick heights
        // (eachYWidth) above the baseline.
        float eachHeight = maxValue == 0 ? 0 : eachYWidth * coordinateY.length / maxValue;
        // Series are drawn from last to first, so each shorter cumulative bar is painted over the
        // taller ones and the stack shows in bands.
        for (int i = barList.size() - 1; i >= 0; i--) {
            float[] coor = new float[barList.get(i).data.length];
            for (int j = 0; j < barList.get(i).data.length; j++) {
                coor[j] = barList.get(i).data[j] * eachHeight;
                // The bar ends space/2 before its slot's right edge: slot 60, space 10, bar 50
                // puts bar 0 from xOriginL+5 to xOriginL+55.
                float left = xOriginL + eachXWidth * (j + 1) - barWidth - space / 2 - leftMoving;
                float right = xOriginL + eachXWidth * (j + 1) - space / 2 - leftMoving;
                // Pixels per unit equal plot height over maxValue; with 600 px and max 1800, a
                // total of 900 is 300 px tall at full animation.
                float top = yOriginBottom - (coor[j] * currentXY);
                float bottom = yOriginBottom;

                barPaint.setColor(Color.parseColor(barList.get(i).barColor));
                canvas.drawRect(left, top, right, bottom, barPaint);
            }
        }
    }

    //底部横坐标 适配
    private void drawBottomAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);

        float nextX = xOriginL;
        for (int i = 0; i < coordinateX.length; i++) {

            nextX += eachXWidth;
            StaticLayout layout_x = new StaticLayout(coordinateX[i], textPaint, (int) (eachXWidth), Layout.Alignment.ALIGN_CENTER, 1.f, 0.0f, false);
            //文字换行居中绘制
            canvas.save();
            // The layout width equals eachXWidth, so the shift lands on the slot's left edge and
            // centered alignment centres the text in the slot.
            canvas.translate(nextX - (eachXWidth + layout_x.getWidth()) / 2 - leftMoving, yOriginBottom + padding);
            layout_x.draw(canvas);
            canvas.restore();
        }
    }

    //绘制刻度和背景辅助线
    private void drawScale(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        float nextY = yOriginBottom;
        for (int i = 0; i < coordinateY.length; i++) {
            //y轴辅助线
            nextY -= eachYWidth;

            // Full mode draws a line at each tick plus one halfway down to the tick below.
            if (!noFullScaleY) {
                canvas.drawLine(xOriginL, nextY, xOriginR, nextY, axisPaint);
                //两y轴间辅助线
                canvas.drawLine(xOriginL, nextY + eachYWidth / 2, xOriginR, nextY + eachYWidth / 2, axisPaint);
            } else {
                // Short mode draws a 10 px stub inward at each end of the axis.
                canvas.drawLine(xOriginL, nextY, xOriginL + 10, nextY, axisPaint);
                canvas.drawLine(xOriginR, nextY, xOriginR - 10, nextY, axisPaint);
            }
        }
    }

    //左侧y轴刻度
    private void drawLeftYAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        float nextY = yOriginBottom;

        android.graphics.Rect rect;
        float width;
        for (int i = 0; i < coordinateY.length; i++) {
            //左侧y轴
            nextY -= eachYWidth;
            rect = getTextRect(coordinateY[i], textPaint);
            width = rect.width();

            // Right-aligned a padding's width left of the axis, with the baseline half the text
            // height below the tick so the label centres on it.
            canvas.drawText(coordinateY[i], xOriginL - width - padding, rect.height() / 2 + nextY, textPaint);

            // "0" is drawn once at the baseline, and only when there is at least one tick.
            if (i == 0) {         //在原点处绘制0
                rect = getTextRect("0", textPaint);
                width = rect.width();
                canvas.drawText("0", xOriginL - width - padding, yOriginBottom + rect.height() / 2, textPaint);
            }
        }
        //y轴标题
        if (unit != null && !unit.equals("")) {
            rect = getTextRect(unit, textPaint);
            width = rect.width();
            // The unit caption sits at the top margin, right-aligned like the tick labels.
            canvas.drawText(unit, xOriginL - width - padding, yOriginTop + rect.height(), textPaint);
        }
    }


    //标准化函数
    public float standard(double cormax, double cormin, double cornumber) {
        // Rounds cormax up to a tidy scale. With max 1600, min 800 and 6 steps: the raw step is
        // 133.3, the power of ten is 1000, the ratio 0.133 becomes 0.2, so the step is 200; the
        // range covers 4 steps, 2 short, so cormax grows by 1 step and 1800 is returned.
        Log.d("pilebar---", "cormax:--" + cormax + "--cormin:--" + cormin + "--cornumber:--" + cornumber);
        if (cormax <= cormin) {
            return 0;
        } else {
            double corstep = (cormax - cormin) / cornumber;
            double temp;
            // Picks a power of ten at or above the raw step; an exact power is kept and anything
            // else goes up one power.
            if (Math.pow(10, (int) (Math.log(corstep) / Math.log(10))) == corstep) {
                temp = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)));
            } else {
                temp = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)) + 1);
            }

            double tmpstep = corstep / temp;
            // The step ratio is snapped up to 0.1, 0.2, 0.25, 0.5 or 1 of that power.
            if ((tmpstep >= 0) && (tmpstep <= 0.1)) {
                tmpstep = 0.1;
            } else if ((tmpstep >= 0.100001) && (tmpstep <= 0.2)) {
                tmpstep = 0.2;
            } else if ((tmpstep >= 0.200001) && (tmpstep <= 0.25)) {
                tmpstep = 0.25;
            } else if ((tmpstep >= 0.250001) && (tmpstep <= 0.5)) {
                tmpstep = 0.5;
            } else {
                tmpstep = 1;
            }
            tmpstep = tmpstep * temp;
            // Both ends are moved outward to multiples of the step.
            if ((cormin / tmpstep) != (int) (cormin / tmpstep)) {
                if (cormin < 0)
                    cormin = -1 * Math.ceil(Math.abs(cormin / tmpstep)) * tmpstep;
                else
                    cormin = (int) Math.abs(cormin / tmpstep) * tmpstep;
            }
            if ((cormax / tmpstep) != (int) (cormax / tmpstep)) {
                cormax = (int) (cormax / tmpstep + 1) * tmpstep;
            }
            double shiftedMin, tmpnumber, extranumber;
            tmpnumber = (cormax - cormin) / tmpstep;
            // When fewer steps than requested are covered, the missing ones are split with the
            // larger half added above the max.
            if (tmpnumber < cornumber) {
                extranumber = cornumber - tmpnumber;
                if ((extranumber % 2) == 0) {
                    cormax = cormax + (int) (extranumber / 2) * tmpstep;
                } else {
                    cormax = cormax + (int) (extranumber / 2 + 1) * tmpstep;
                }
                shiftedMin = cormin - (int) (extranumber / 2) * tmpstep;
            }
        }

        return (float) cormax;
    }

    //滑动的线程
    private class SmoothScrollThread implements Runnable {

        //是否仍在滑动
        volatile boolean scrolling = true;

        /**
         * Distance added per tick; it starts at the final drag delta.
         */
        float lastMoving;

        private SmoothScrollThread(float lastMoving) {
            this.lastMoving = lastMoving;
            scrolling = true;
        }

        @Override
        public void run() {

            while (scrolling) {
                long old = System.currentTimeMillis();
                // Decays by 10% and truncates to whole pixels: starting at 50 the moves are 45,
                // 40, 36 … 5, 4, and scrolling stops after the 4.
                lastMoving = (int) (0.9f * lastMoving);

                // Checking the flag again under the lock that stopSmoothScroll holds keeps a move
                // from being applied after a touch-down stops the fling.
                synchronized (TEPileBarChartEmbed.this) {
                    if (!scrolling) {
                        break;
                    }
                    leftMoving += lastMoving;

                    checkTheLeftMoving();
                }
                postInvalidate();

                // 为了避免滚动太长时间(滚动速度决定）,需要判断滚动的速度
                if (Math.abs(lastMoving) < 5) {
                    // Speeds under 5 px per tick end the fling after the current move.
                    scrolling = false;
                }
                long now = System.currentTimeMillis();
                // 为了保证滚动的动画效果,每次滚动至少20ms
                if (now - old < 20) {
                    // Pads each tick to at least 20 ms so the decay plays out over visible frames.
                    try {
                        Thread.sleep(20 - (now - old));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float movex;
        // The touch handler claims DOWN, MOVE and UP so that drags keep arriving; any other action
        // goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //记录按下的位置
                lastPointX = event.getRawX();
                movingThisTime = 0.f;
                stopSmoothScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                //移动位置
                movex = event.getRawX();
                // Moving the finger left gives a positive delta, which increases leftMoving and
                // shifts content left; clamping happens at the next draw.
                movingThisTime = lastPointX - movex;
                leftMoving += movingThisTime;
                lastPointX = movex;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:

                //模拟惯性
                smoothScroll = new SmoothScrollThread(movingThisTime);
                // A tap with no move starts a fling of 0, which ends after one tick.
                new Thread(smoothScroll).start();
                break;


            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    //停止正在进行的惯性滑动
    private synchronized void stopSmoothScroll() {
        // Only clears the flag; the thread sees it at its next check.
        if (smoothScroll != null) {
            smoothScroll.scrolling = false;
        }
    }

    //边界确定
    private synchronized void checkTheLeftMoving() {
        // Clamps the offset to 0 to maxRight minus minRight, which is 0 when everything fits, so
        // leftMoving is forced to 0 then.
        if (leftMoving < 0) {
            leftMoving = 0;
        }
        if (leftMoving > maxRight - minRight) {
            leftMoving = maxRight - minRight;
        }
    }

    /**
     * One series: a fill colour string and one value per category, which iniPileBarY turns into
     * running totals.
     */
    class Bar {
        String barColor = "#ff0000";
        float[] data = new float[]{14, 22, 46, 31,};
    }
}
