/*
 * Renders a bar chart of signed values inside an embedded view, with Y-axis labels, month labels,
 * a tap-to-select tooltip and an optional grow-in animation. Script data arrives through setParam:
 * "data" rebuilds barList and coordinateX, then initMeasure derives a rounded Y scale from
 * standard and lays out pixel geometry, which onLayout repeats once the real size is known.
 * dispatchDraw paints scale lines, bottom labels, bars and Y labels in that order, and drawBars
 * stores each bar's rectangle for onTouchEvent to hit-test. A selection, whether from a tap or
 * from the "selected" parameter, is reported back to script as a "select" event through
 * throwEmbedEvent.
 */
package cn.valbetor.embed.teincomechartembed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

public class TEIncomeChartEmbed extends Embed {
    /*
     * Y坐标轴的坐标字符串，自动生成，其中的数字对应barList，必须从左到右升序
     */
    String[] coordinateY = { "-100", "0", "100", "200", "300" };
    /*
     * Y坐标轴的变化梯度，其中number为期望轴值个数
     */
    private int gap = 5;
    /*
     * 存储Y坐标最大值，及间距，在本类中初值为空，initCoordinateY中生成
     */
    private float[] standard;
    /*
     * 字符串保留小数精确位数
     */
    private int accuracy;
    /*
     * Y轴字符串与坐标轴的距离
     */
    private float padding = tool.getNativeSize(5);
    /*
     * X坐标轴的横坐标字符串数组，格式和长度与barlist保持一致
     */
    String[] coordinateX = { "2016-09", "2016-10", "2016-11", "2016-12", "2017-01", "2017-02", "2017-03", "2017-04",
            "2017-05", "2017-06", "2017-07", "2017-08" };
    /*
     * 原点左侧位置、xy轴宽度、每个Y刻度轴纵向占比
     */
    private float yAxisBottom, yAxisTop, xAxisLeft, xAxisRight, axisWidth = tool.getNativeSize(1), eachYWidth, eachXWidth,
            xOriginLeft, yOriginBottom;
    private String axisColor = "#b6b2b2";
    private String barColor1 = "#D0455A";
    private String barColor2 = "#46AF77";
    private String barColorH = "#F8AA6C";
    private float axisTestSize = tool.getNativeSize(12);
    /**
     * Animation progress from 0 to 1 that multiplies every bar height in drawBars; 1 means full
     * height.
     */
    private float currentXY = 1;
    /*
     * 每个矩形的间距
     */
    private float space;
    /*
     * 是否有左侧y轴坐标
     */
    private boolean hasY1 = false;
    /*
     * 是否禁用整版刻度线
     */
    private boolean noFullScaleY = true;
    /*
     * 动画，过程时间
     */
    private boolean animation;
    private long duration = 2000;
    /*
     * 柱数组
     */
    List<Bar> barList = new ArrayList<Bar>();
    /*
     * View宽，View高
     */
    private float width, height;
    /*
     * 是否可以触摸(动画完成后可以触摸)
     */
    private boolean canTouch = true;
    /*
     * 触摸判定的扩展范围
     */
    private float minTouchSize = 0;
    /*
     * 当前触摸bar,触摸index
     */
    private Bar touchBar;
    /**
     * Index into barList of the highlighted bar, or -1 after an out-of-range "selected" value;
     * drawing and events also require touchBar to be non-null, and it stays null until the first
     * selection.
     */
    private int touchIndex;
    private Paint axisPaint = new Paint();
    private Paint barPaint = new Paint();
    private TextPaint textPaint;

    public TEIncomeChartEmbed(Context context, TmlElement element) {
        super(context, element);
        // 全局配置
        this.barPaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    /**
     * Applies object-valued parameters. "data" resets the scale, accuracy and bars before
     * rebuilding them, so each update replaces the chart rather than appending to it; "options"
     * overwrites only the keys present; "selected" behaves as in the string overload.
     */
    @Override
    public void setParam(String key, Object value) {
        super.setParam(key, value);

        if (key.equals("data")) {// 初始化数据
            this.standard = null;
            gap = 5;
            this.barList.clear();
            accuracy = 2;
            V8Object v8object = (V8Object) value;
            // Bar colours are read before barData so that colours sent in the same update already
            // apply to the bars built below.
            if (v8object.contains("barColor")) {
                V8Object barColor = v8object.getObject("barColor");
                if (barColor.contains("barColor1"))
                    barColor1 = barColor.get("barColor1").toString();
                if (barColor.contains("barColor2"))
                    barColor2 = barColor.get("barColor2").toString();
                if (barColor.contains("barColorH"))
                    barColorH = barColor.get("barColorH").toString();
                barColor.release();
            }
            if (v8object.contains("barData")) {
                V8Array barData = v8object.getArray("barData");
                // Labels and bars are filled in lockstep, so after this loop coordinateX has one
                // entry per bar, which drawBars and throwEmbedEvent index by bar position.
                coordinateX = new String[barData.length()];
                for (int i = 0; i < barData.length(); i++) {
                    V8Object entry = barData.getObject(i);
                    String time = "time"; // 未传入时间时的默认值
                    if (entry.contains("time"))
                        time = entry.getString("time");
                    coordinateX[i] = time;
                    Bar bar = new Bar();
                    String valueStr = entry.getString("value");
                    entry.release();
                    bar.data = Float.parseFloat(valueStr);
                    // Zero counts as non-positive, so a value of 0 takes barColor2.
                    if (bar.data > 0)
                        bar.barColor = this.barColor1;
                    else
                        bar.barColor = this.barColor2;
                    bar.barColorH = this.barColorH;
                    this.barList.add(bar);
                }
                barData.release();
                // Runs only when barData is present. Before the first layout, width and height are
                // still 0, so this geometry is provisional until onLayout runs.
                initMeasure();
            }
            // While the grow-in animation runs, taps are ignored; canTouch is restored by the
            // animator's end listener.
            if (this.animation) {
                this.canTouch = false;
                animation();
            } else
                this.currentXY = 1;
        } else if (key.equals("options")) {
            V8Object v8Object = (V8Object) value;
            // 是否有动画
            animation = v8Object.contains("animation") ? Boolean.parseBoolean(v8Object.getString("animation"))
                    : animation;
            // 动画时间
            duration = v8Object.contains("duration") ? Long.parseLong(v8Object.getString("duration")) : duration;
            // 轴颜色
            axisColor = v8Object.contains("axisColor") ? v8Object.getString("axisColor") : axisColor;
            // 轴字体
            axisTestSize = v8Object.contains("axisTestSize")
                    ? tool.getNativeSize(Integer.parseInt(v8Object.getString("axisTestSize"))) : axisTestSize;
            // 柱间距
            space = v8Object.contains("spacing") ? tool.getNativeSize(Float.parseFloat(v8Object.getString("spacing")))
                    : space;
            // 是否有左侧y轴坐标
            hasY1 = v8Object.contains("yLeft") ? Boolean.parseBoolean(v8Object.getString("yLeft")) : hasY1;
            // 是否禁用整版刻度线
            noFullScaleY = v8Object.contains("noBackgroundScale") ? Boolean.parseBoolean(v8Object.getString("noBackgroundScale")) : noFullScaleY;
        } else if (key.equals("selected")) {
            // A non-numeric value throws here. An index outside barList clears the selection. A
            // valid index fires the select event at once, even during the animation, but the
            // redraw waits until touch is enabled.
            touchIndex = Integer.parseInt(value.toString());
            if (this.barList.size() > 0 && touchIndex >= 0 && touchIndex < this.barList.size()) {
                touchBar = this.barList.get(touchIndex);
                throwEmbedEvent();
            } else {
                touchBar = null;
                touchIndex = -1;
            }
            if (canTouch)
                invalidate();
        }
    }

    /**
     * String-valued counterpart: each key sets a single option, with the same parsing as the
     * "options" object, and never touches the bar data.
     */
    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
        if (key.equals("animation")) {
            animation = Boolean.parseBoolean(value);
        } else if (key.equals("duration")) {
            duration = Long.parseLong(value);
        } else if (key.equals("axisColor")) {
            axisColor = value;
        } else if (key.equals("axisTestSize")) {
            axisTestSize = tool.getNativeSize(Integer.parseInt(value));
        } else if (key.equals("spacing")) {
            space = tool.getNativeSize(Float.parseFloat(value));
        } else if (key.equals("yLeft")) {
            hasY1 = Boolean.parseBoolean(value);
            // 是否禁用整版刻度线
        } else if (key.equals("noBackgroundScale")) {
            noFullScaleY = Boolean.parseBoolean(value);
        } else if (key.equals("selected")) {
            touchIndex = Integer.parseInt(value);
            if (this.barList.size() > 0 && touchIndex >= 0 && touchIndex < this.barList.size()) {
                touchBar = this.barList.get(touchIndex);
                throwEmbedEvent();
            } else {
                touchBar = null;
                touchIndex = -1;
            }
            if (canTouch)
                invalidate();
        }
    }

    /**
     * Layout is the first point with a real measured size, so the axes and slot widths are rebuilt
     * here from the current bars.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
        initMeasure();
    }

    /**
     * Order matters. drawBottomAxis sets textPaint's size before drawBars measures tooltip text
     * with it, and drawLeftYAxis resets the colour that the tooltip left white or bar-coloured.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawScale(canvas);
        drawBottomAxis(canvas);
        drawBars(canvas);
        drawLeftYAxis(canvas);
    }

    /**
     * Consumes every event and stops the parent from intercepting, so a scrolling container cannot
     * take over the gesture. Only the X coordinate decides which bar is hit.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getParent() != null)
            this.getParent().requestDisallowInterceptTouchEvent(true);
        if (this.canTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            event.getY();
            // Picks the first bar whose stored span, widened on each side by minTouchSize,
            // contains x; the spans come from the last drawBars pass. A press that hits no bar
            // keeps the previous selection.
            for (int i = 0; i < barList.size(); i++) {
                Bar bar = this.barList.get(i);
                if (x >= bar.left - minTouchSize && x <= bar.right + minTouchSize) {
                    touchBar = this.barList.get(i);
                    touchIndex = i;
                    break;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            event.getX();
            event.getY();
            if (touchBar != null && touchIndex != -1)
                throwEmbedEvent();
        }
        invalidate();
        return true;
    }

    /**
     * Sends the current selection to script as "select" with the index and {time, value}, where
     * value is formatted to accuracy decimals; with accuracy 2, 12.5 becomes "12.50". Does nothing
     * once the document's V8 runtime is missing or released.
     */
    private void throwEmbedEvent() {
        TmlDocument doc = ((TmlDocument) this.element.getOwnerDocument());
        V8 v8 = doc.getV8();
        if (v8 == null || v8.isReleased())
            return;
        V8Object param = new V8Object(v8);
        param.add("time", coordinateX[touchIndex]);
        String vl = String.format("%." + accuracy + "f", touchBar.data);
        param.add("value", vl);// 当前柱数值
        element.onEmbedEvent("select", new Object[]{touchIndex, param});
    }

    /**
     * Writes each Y label, formatted to two decimals, just above and to the right of its level. It
     * starts at yAxisBottom and moves up one eachYWidth per label, the same levels drawScale uses.
     */
    private void drawLeftYAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        float x = this.xAxisLeft;
        float y = this.yAxisBottom;
        for (int i = 0; i < coordinateY.length; i++) {
            String vl = String.format("%.2f", Float.parseFloat(coordinateY[i]));
            canvas.drawText(vl, x + padding, y - padding, this.textPaint);
            y -= this.eachYWidth;
        }
    }

    /**
     * Each bar owns a slot eachXWidth wide, starting padding to the right of the axis; its right
     * edge gives up space pixels as the gap to the next bar.
     */
    private void drawBars(Canvas canvas) {
        // Pixels per data unit: one label band divided by the value step between the first two
        // labels. Bands of 60 px with a step of 100 give 0.6, so a value of 250 draws 150 px tall
        // at full progress. This needs at least two labels.
        float barH = this.eachYWidth / (Float.parseFloat(coordinateY[1]) - Float.parseFloat(coordinateY[0]));
        for (int i = 0; i < barList.size(); i++) {
            Bar bar = this.barList.get(i);
            float left = xAxisLeft + padding + this.eachXWidth * (i);
            float right = xAxisLeft + padding + this.eachXWidth * (i + 1) - this.space;
            float top = this.yOriginBottom - bar.data * barH * currentXY;
            float bottom = this.yOriginBottom;
            // Negative values yield a top below the origin; swapping keeps top above bottom, so
            // the rectangle hangs down from zero.
            if (top > this.yOriginBottom) {
                bottom = top;
                top = this.yOriginBottom;
            }
            this.barPaint.setColor(Color.parseColor(bar.barColor));
            if (this.touchBar != null && this.touchIndex != -1) {
            	Rect rect = null;
            	Path trigPath = null;
                if (touchIndex == i) {
                    // 按中标识
                    float centerL = (left + right) / 2;
                    this.barPaint.setColor(Color.parseColor(bar.barColorH));
                    // 文字，白、标识
                    String vl = String.format("%." + accuracy + "f", touchBar.data);
                    String minstr = "月度收益(" + coordinateX[i] + "):" + (bar.data > 0 ? "+" + vl : vl);
                    // The full label is measured once to size the tooltip; its height sets the
                    // box, the pointer and the text baselines.
                    rect = getTextRect(minstr, this.textPaint);
                    // 标识线
                    canvas.drawRect(centerL - 1, padding,
                     centerL + 1, yAxisBottom, this.barPaint);
                    // 标识三角x
                    trigPath = new Path();
                    trigPath.reset();
                    trigPath.moveTo(centerL - 15, padding * 3 + rect.height() - 2);
                    trigPath.lineTo(centerL, padding * 3 + rect.height() + 20);
                    trigPath.lineTo(centerL + 15, padding * 3 + rect.height() - 2);
                    canvas.drawPath(trigPath, this.barPaint);
                    // 文字背景区域
                    float l = 0, r = 0;
                    // Keeps the tooltip inside the axes. If centring it on the bar would cross the
                    // left edge, the box starts at the bar's left; if it would cross the right
                    // edge, it ends at the bar's right; otherwise it is centred.
                    if (centerL - rect.width() / 2 < xAxisLeft) {
                        l = left - padding;
                        r = left + rect.width() + padding;
                    } else if (centerL + rect.width() / 2 > xAxisRight) {
                        l = right - rect.width() - padding;
                        r = right + padding;
                    } else {
                        l = centerL - rect.width() / 2 - padding;
                        r = centerL + rect.width() / 2 + padding;
                    }
                    canvas.drawRoundRect(new RectF(l, padding, r, padding * 3 + rect.height()), padding, padding,
                            this.barPaint);
                    // 文字白字
                    textPaint.setColor(Color.parseColor("#ffffff"));
                    minstr = "月度收益(" + coordinateX[i] + "):";
                    // The prefix is drawn in white; the value after it takes the bar's sign colour
                    // and stays white for zero. The prefix is re-measured with the current paint
                    // so the value starts just after it.
                    canvas.drawText(minstr, padding + l, rect.height() + padding + padding / 2, this.textPaint);
                    // 文字动态颜色
                    if (bar.data != 0)
                        textPaint.setColor(Color.parseColor(bar.barColor));
                    Rect bigRect = getTextRect(minstr, textPaint);
                    canvas.drawText(bar.data > 0 ? "+" + vl : vl, padding + l + bigRect.width() + padding / 3,
                            rect.height() + padding + padding / 2, this.textPaint);
                }
            }
            // For the highlighted bar, barPaint still holds barColorH here, so the bar itself is
            // drawn in the highlight colour. The rectangle is then stored on the bar for touch
            // hit-testing.
            canvas.drawRect(left, top, right, bottom, this.barPaint);
            barList.get(i).right = right;
            barList.get(i).top = top;
            barList.get(i).left = left;
            barList.get(i).bottom = bottom;
        }
    }

    /**
     * Draws one label per coordinateX entry below the axis, centred in the visible part of its
     * slot.
     */
    private void drawBottomAxis(Canvas canvas) {
        textPaint.setColor(Color.parseColor(axisColor));
        textPaint.setTextSize(axisTestSize);
        float x = this.xAxisLeft;
        float y = this.yAxisBottom;
        for (int i = 0; i < coordinateX.length; i++) {
            String s = coordinateX[i];
            // Only the text after the first dash is shown, so "2016-09" is labelled "09"; labels
            // without a dash are shown whole.
            if (s.contains("-"))
                s = coordinateX[i].split("-")[1];
            Rect rect = getTextRect(s, textPaint);
            canvas.drawText(s, x + ((this.eachXWidth - this.space) - rect.width()) / 2,
                    y + rect.height() + this.padding, this.textPaint);
            x += this.eachXWidth;
        }
    }

    /**
     * Draws one line per Y label: across to xAxisRight when full scale lines are enabled,
     * otherwise a 10 px tick at the left edge.
     */
    private void drawScale(Canvas canvas) {
        axisPaint.setColor(Color.parseColor(axisColor));
        axisPaint.setTextSize(axisTestSize);
        float x = xAxisLeft;
        float y = yAxisBottom;
        for (int i = 0; i < coordinateY.length; i++) {
            if (!this.noFullScaleY)
                canvas.drawLine(x, y, xAxisRight, y, axisPaint);
            else
                canvas.drawLine(x, y, x + 10, y, axisPaint);
            y -= this.eachYWidth;
        }
    }

    /**
     * The bounds depend on the paint's current text size, so callers must set the size first.
     */
    public Rect getTextRect(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Animates currentXY from 0 to 1 over duration, with deceleration.
     */
    public void animation() {
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Intermediate frames redraw here; the final value 1 is skipped because
                // onAnimationEnd redraws after enabling touch.
                currentXY = (float) animation.getAnimatedValue();
                if (currentXY != 1)
                    invalidate();
            }
        });
        va.setDuration(duration).start();
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                canTouch = true;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    /**
     * Must run after barList or the view size changes. The Y scale is derived first because
     * eachYWidth depends on the new label count. Margins of 20 on each side bound the plot.
     */
    private void initMeasure() {
        initCoordinateY();
        this.yAxisBottom = height - tool.getNativeSize(20);
        this.yAxisTop = tool.getNativeSize(20);
        // The plot height is split into one band per label. Labels sit at band bottoms, so the top
        // band stays empty above the highest label.
        this.eachYWidth = (yAxisBottom - yAxisTop) / this.coordinateY.length;
        this.xAxisLeft = tool.getNativeSize(20);
        this.xAxisRight = width - tool.getNativeSize(20);
        this.eachXWidth = (xAxisRight - xAxisLeft) / this.coordinateX.length;
        // The vertical origin computed next sits on the "0" label: with a negative minimum it
        // rises by -min/step bands, so min -200 with step 100 puts zero two bands up, at label
        // index 2. minTouchSize is half the gap minus padding and can be negative, which narrows
        // the hit area; with space 0, taps must land at least padding inside a bar.
        this.xOriginLeft = xAxisLeft;
        // 求y原点
        this.yOriginBottom = standard == null ? yAxisBottom
                : (standard[1] >= 0 ? yAxisBottom
                        : yAxisBottom - this.eachYWidth * (-standard[1] / standard[3]));
        // 求最小穿透范围
        minTouchSize = this.space / 2 - padding;
    }

    /**
     * With no bars, the previous labels are kept. Otherwise it finds the extreme values by index
     * and asks standard for a rounded range.
     */
    private void initCoordinateY() {
        if (this.barList.size() == 0)
            return;
        int max = 0;
        int min = 0;
        for (int i = 0; i < barList.size(); i++) {
            Bar barmax = this.barList.get(max);
            Bar barmin = this.barList.get(min);
            Bar bar = this.barList.get(i);
            if (barmax.data < bar.data)
                max = i;
            if (barmin.data > bar.data)
                min = i;
        }
        float maxV = this.barList.get(max).data;
        float minV = this.barList.get(min).data;
        // Bars grow from zero, so with no negative value the scale spans 0 to max.
        standard = standard(maxV, minV < 0 ? minV : 0, gap);
        // standard returns {max, min, count, step}. Labels run from min in steps of step when min
        // is negative, else from 0. Values 250 and -120 give {300, -200, 6, 100} and labels -200.0
        // through 300.0.
        coordinateY = new String[(int) standard[2]];
        if (standard[1] < 0) {
            for (int i = 0; i < coordinateY.length; i++)
                coordinateY[i] = "" + (standard[1] + standard[3] * i);
        } else {
            for (int i = 0; i < coordinateY.length; i++)
                coordinateY[i] = "" + (standard[3] * i);
        }
    }

    /**
     * Rounds a value range to an even axis. It picks a step of 0.1, 0.2, 0.25, 0.5 or 1 times a
     * power of ten, widens min and max to multiples of it, and pads to at least cornumber labels.
     * It returns floats {max, min, label count, step}.
     */
    public float[] standard(double cormax, double cormin, double cornumber) {
        double tmpnumber, tmpmax, tmpmin, tmpstep, corstep;
        // An empty range, such as all-zero data giving 0 and 0, becomes one unit wide so the step
        // stays positive.
        if (cormax <= cormin) {
            cormax = cormin + 1;
        }
        corstep = (cormax - cormin) / cornumber;
        double i;
        // i is the decade used to normalise the raw step. Max 250, min -120 and 5 labels give a
        // raw step of 74 and an i of 100, so the normalised 0.74 rounds up to 1 and yields a step
        // of 100.
        if (Math.pow(10, (int) (Math.log(corstep) / Math.log(10))) == corstep) {
            i = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)));
        } else {
            i = Math.pow(10, (int) (Math.log(corstep) / Math.log(10)) + 1);
        }
        tmpstep = corstep / i;
        if (tmpstep >= 0 && tmpstep <= 0.1) {
            tmpstep = 0.1;
        } else if (tmpstep >= 0.100001 && tmpstep <= 0.2) {
            tmpstep = 0.2;
        } else if (tmpstep >= 0.200001 && tmpstep <= 0.25) {
            tmpstep = 0.25;
        } else if (tmpstep >= 0.250001 && tmpstep <= 0.5) {
            tmpstep = 0.5;
        } else {
            tmpstep = 1;
        }
        tmpstep = tmpstep * i;
        // Rounds min down and max up to whole steps: -120 becomes -200 and 250 becomes 300, giving
        // 6 labels.
        if ((int) (cormin / tmpstep) != (cormin / tmpstep)) {
            if (cormin < 0) {
                cormin = -1 * Math.ceil(Math.abs(cormin / tmpstep)) * tmpstep;
            } else {
                cormin = ((int) (Math.abs(cormin / tmpstep)) * tmpstep);
            }
        }
        if ((int) (cormax / tmpstep) != (cormax / tmpstep)) {
            cormax = ((int) (cormax / tmpstep + 1)) * tmpstep;
        }
        tmpmax = cormax;
        tmpmin = cormin;
        tmpnumber = (tmpmax - tmpmin) / tmpstep + 1;
        // Too few labels are padded, with any odd extra one added above. For max 30, min 0 and 5
        // labels, a step of 10 gives only 4 labels, so one is added on top, returning {40, 0, 5,
        // 10}.
        if (tmpnumber < cornumber) {
            double correspond = cornumber - tmpnumber;
            tmpnumber = cornumber;
            if (correspond % 2 == 0) {
                cormax = cormax + ((int) (correspond / 2)) * tmpstep;
            } else {
                cormax = cormax + ((int) (correspond / 2 + 1)) * tmpstep;
            }
            cormin = cormin - ((int) (correspond / 2)) * tmpstep;
        }
        return new float[] { (float) cormax, (float) cormin, (float) tmpnumber, (float) tmpstep };
    }

    /**
     * Holds a bar's value, its colours and the rectangle last drawn, which onTouchEvent hit-tests;
     * before the first draw the rectangle is all zero.
     */
    class Bar {
        float left, right, top, bottom;
        String barColor = "#ff0000";
        String barColorH = "#ffff00";
        float data = 0;
    }
}
