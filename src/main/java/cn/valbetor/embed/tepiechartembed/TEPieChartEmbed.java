/*
 * Hosts TEPieChart children that together form one pie, configured from script objects passed to
 * setParam. A "data" array is turned by getPieAngleArr into cumulative angles and rounded
 * percents, and one child is built per entry with its own start angle and sweep. "options" and the
 * string params fill the fields that the children and the center drawing read. dispatchDraw paints
 * an optional center disc and two text lines over the children. animation() or a direct assignment
 * moves the shared TEPieChart.currentValue that the children's arcs and labels wait on.
 */
package cn.valbetor.embed.tepiechartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public class TEPieChartEmbed extends Embed {

    String centerTitle = "";//显示标题
    String centerSummary = "";//显示中心二行文本
    String centerColor = "#ffffff";//中点颜色
    float centerRadius = 0;// 中心圆半径
    boolean showCenter = true;
    boolean animation = false;
    /**
     * Animation length in ms; neither setOption nor setParam changes it.
     */
    long duration = 2000;
    boolean showTitle = true;
    boolean showValue = true;
    String centerTitleColor = "#000000";
    float centerTitleSize = tool.getNativeSize(13);
    float valueTextSize = tool.getNativeSize(13);
    String valueTextColor = "#000000";
    boolean showPercent = true;
    float distance;
    float centerX, centerY;
    /**
     * pieAngleArr holds n+1 boundaries for n entries, running from 0 to 360; piePercentArr holds
     * each entry's share from 0 to 1.
     */
    float[] pieAngleArr;
    float[] piePercentArr;

    public TEPieChartEmbed(Context context, TmlElement element) {
        super(context, element);
    }


    public void setOption(V8Object object) {
        // Each option goes through tool.isParamInvaild with the current field value, as a string
        // where needed, as the third argument; Boolean.parseBoolean turns any text other than
        // "true" (any case) into false.
        showCenter = Boolean.parseBoolean(tool.isParamInvaild("showCenter", object, String.valueOf(showCenter)));
        centerTitle = tool.isParamInvaild("centerTitle", object, centerTitle);
        centerColor = tool.isParamInvaild("centerColor", object, centerColor);
        centerTitleSize = tool.getNativeSizeParam("centerTitleSize", object, centerTitleSize);
        centerTitleColor = tool.isParamInvaild("centerTitleColor", object, centerTitleColor);
        centerRadius = tool.getNativeSizeParam("centerRadius", object, centerRadius);
        centerSummary = tool.isParamInvaild("centerSummary", object, centerSummary);
        animation = Boolean.parseBoolean(tool.isParamInvaild("animation", object, String.valueOf(animation)));
        valueTextSize = tool.getNativeSizeParam("valueTextSize", object, valueTextSize);
        valueTextColor = tool.isParamInvaild("valueTextColor", object, valueTextColor);
        showPercent = Boolean.parseBoolean(tool.isParamInvaild("showPercent", object, String.valueOf(showPercent)));
        // Unlike the rest, showTitle and showValue pass fixed "true" and "false" instead of the
        // current fields, so a value set earlier through setParam is not the one handed in.
        showTitle = Boolean.parseBoolean(tool.isParamInvaild("showTitle", object, String.valueOf("true")));
        showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue", object, String.valueOf("false")));

    }


    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
        if (key.equals("showCenter")) {
            showCenter = Boolean.parseBoolean(value);
        } else if (key.equals("centerTitle")) {
            centerTitle = value;
        } else if (key.equals("centerSummary")) {
            centerSummary = value;
        } else if (key.equals("centerColor")) {
            centerColor = value;
        } else if (key.equals("centerRadius")) {
            // Float.parseFloat throws NumberFormatException on non-numeric text, so the three size
            // keys need numeric strings.
            centerRadius = tool.getNativeSize(Float.parseFloat(value));
        } else if (key.equals("valueTextSize")) {
            valueTextSize = tool.getNativeSize(Float.parseFloat(value));
        } else if (key.equals("centerTitleSize")) {
            centerTitleSize = tool.getNativeSize(Float.parseFloat(value));
        } else if (key.equals("valueTextColor")) {
            valueTextColor = value;
        } else if (key.equals("centerTitleColor")) {
            centerTitleColor = value;
        } else if (key.equals("showPercent")) {
            showPercent = Boolean.parseBoolean(value);
        } else if (key.equals("animation")) {
            animation = Boolean.parseBoolean(value);
        } else if (key.equals("showTitle")) {
            showTitle = Boolean.parseBoolean(value);
        } else if (key.equals("showValue")) {
            showValue = Boolean.parseBoolean(value);
        }
    }


    @Override
    public void setParam(String key, Object value) {
        super.setParam(key, value);
        // Options must arrive before data. Each TEPieChart copies showTitle, showValue, showPercent,
        // valueTextSize and valueTextColor when it is built, and later changes do not reach it.
        if (key.equals("options")) {
            V8Object object = (V8Object) value;
            setOption(object);
        } else if (key.equals("data")) {
            V8Array tuple = (V8Array) value;
            // Fills both arrays before the loop indexes them by entry; removeAllViews then drops
            // the charts built from earlier data, so new data replaces them rather than adding to
            // them.
            getPieAngleArr(tuple);
            removeAllViews();
            for (int i = 0; i < tuple.length(); i++) {
                V8Object object = tuple.getObject(i);
                String color = tool.isParamInvaild("color", object, "#ff0000");
                String title = tool.isParamInvaild("title", object, "扇形");
                float startAngle = pieAngleArr[i];
                // Sweep is the gap between neighbouring boundaries, e.g. 90 and 180 give start 90
                // and sweep 90.
                float addAngle = pieAngleArr[i + 1] - pieAngleArr[i];
                String value1 = tool.isParamInvaild("value", object, "0");
                // Rounds to one decimal: 0.3333 becomes round(333.3) = 333, then 33.3, giving
                // "33.3%".
                String piePercent = (float) (Math.round(piePercentArr[i] * 1000)) / 10 + "%";
                // hasLable is false, so each child uses the centred layout with text on its
                // midline, and the entry's raw value string becomes its valueText.
                TEPieChart pieChart = new TEPieChart(getContext(), false, color, startAngle, addAngle, piePercent, title, showTitle, showValue, showPercent, value1, valueTextSize, valueTextColor);
                this.addView(pieChart);
            }
            if (animation) {
                animation();
            } else {
                // The shared progress jumps straight to 1, so every TEPieChart, including those of
                // other embeds, shows its labels at once.
                TEPieChart.currentValue = 1;
            }
        }
    }

    /**
     * Cumulative angles. Values 1, 1 and 2 give a total of 4, percents 0.25, 0.25 and 0.5, and
     * angles 0, 90, 180 and 360. "value" is read here with no fallback. A total of 0 makes each
     * percent 0.
     */
    public void getPieAngleArr(V8Array tuple) {
        float total = 0;
        pieAngleArr = new float[tuple.length() + 1];
        pieAngleArr[0] = 0;
        piePercentArr = new float[tuple.length()];
        for (int i = 0; i < tuple.length(); i++) {
            total = total + Float.parseFloat(tuple.getObject(i).getString("value"));
        }
        for (int i = 0; i < tuple.length(); i++) {
            piePercentArr[i] = total == 0 ? 0 : Float.parseFloat(tuple.getObject(i).getString("value")) / total;
            pieAngleArr[i + 1] = piePercentArr[i] * 360 + pieAngleArr[i];
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division: a 301 px height gives 150.
        centerY = this.getMeasuredHeight() / 2;   // 获得容器高度的1/2
        centerX = this.getMeasuredWidth() / 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the center disc and text land on top of the sectors.
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        //设置抗锯齿
        paint.setAntiAlias(true);
        if (showCenter) {
            paint.setColor(Color.parseColor(centerColor));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, centerRadius, paint);

            paint.setColor(Color.parseColor(centerTitleColor));
            paint.setTextSize(centerTitleSize);
            Rect titleRect = getTextRect(centerTitle, paint);
            paint.setTextSize(centerTitleSize);
            // The summary is measured and drawn at centerTitleSize too.
            Rect summaryRect = getTextRect(centerSummary, paint);
            // Baselines sit a third of the combined text height on either side of the center: two
            // 30 px lines give i = 60, putting the title baseline 20 above centerY and the summary
            // baseline 20 below.
            float i = titleRect.height() + summaryRect.height();
            paint.setTextSize(centerTitleSize);
            canvas.drawText(centerTitle, 0, centerTitle.length(), centerX - titleRect.width() / 2, centerY - i / 3, paint);
            paint.setTextSize(centerTitleSize);
            canvas.drawText(centerSummary, 0, centerSummary.length(), centerX - summaryRect.width() / 2, i / 3 + centerY, paint);
        }
    }

    public Rect getTextRect(String text, Paint paint) {
        Rect rectTitle = new Rect();
        paint.getTextBounds(text, 0, text.length(), rectTitle);
        return rectTitle;
    }

    public void animation() {
        // Only the shared static changes; the children pick it up because each keeps invalidating
        // itself while currentValue is below 1, and DecelerateInterpolator makes the sectors open
        // fast and then slow.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TEPieChart.currentValue = (Float) animation.getAnimatedValue();
            }
        });
        valueAnimator.setDuration(duration).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // Same square fallback as TEPieChart: a zero measured height becomes the width.
        if (height == 0) {
            height = width;
            setMeasuredDimension(width, height);
        }
    }
}
