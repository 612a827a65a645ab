/*
 * Draws one pie sector as an Android View, optionally with a title and a percent or value text
 * placed on the sector's midline. Layout fixes a center point; getRectF and adjust derive a square
 * bounding box and pieRadius from the view size; arcTextXY and getArea turn the sector's mid angle
 * into a label point; and onDraw draws the arc and text there. The static currentValue is a 0 to 1
 * progress shared by every instance: it scales both arc angles, and text is drawn only once it
 * reaches 1.
 */
package cn.valbetor.embed.tepiechartembed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.valbetor.tool.tool;

public class TEPieChart extends View {

    String color = "#ff0000";// 背景色
    String title = "区域1";//饼状图名称
    boolean showTitle = true;//是否显示饼名称（无连线）
    boolean showValue = true;//显示饼value值
    boolean showCenter = true;
    String centerTitle = "中心标题"; // 中心标题

    /**
     * 中心圆属性
     */
    float centerRadius = 0;// 中心圆半径
    String percent = "0%";// 数值比例
    String valueText = "";//非饼的指定value值
    float valueTextSize = tool.getNativeSize(13);
    String valueTextColor = "#000000";

    /**
     * Static, so one value drives every chart in the process; it starts at 0, which gives
     * zero-sweep arcs until something sets it.
     */
    static float currentValue;// 当前进度
    boolean showPercent = true;// 展示value还是当前比例

    /**
     * Degrees clockwise from the positive x axis, as Canvas.drawArc measures them; getArea wraps
     * startDegree with % 360 on every draw.
     */
    float startDegree = 280;// 开始角度 0->360
    float addDegree = 50;// 叠加角度 0->360

    boolean hasLable;// 是否有标签

    Paint paintSec;
    Paint paintTxt;
    float width;
    float height;
    float centerX;
    float centerY;
    float pieRadius = 0;//半径
    /**
     * Share of the shorter side the pie spans when hasLable is set; 0.6 leaves 20% on each side
     * for labels.
     */
    float coef = 0.6f;

    float left, top, right, bottom;//外切矩形坐标
    float midLineAngle;//中线角度

    public TEPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TEPieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates paintSec and paintTxt; the sector color is parsed once here, so a later change to
     * color does not change the fill. Color.parseColor throws IllegalArgumentException on a string
     * it can't parse. showLabel is stored as showValue.
     */
    public TEPieChart(Context context, boolean hasLable, String bgColor, float startDegree, float addDegree, String percent, String title, boolean showTitle, boolean showLabel, boolean showPercent, String valueText, float valueTextSize, String valueTextColor) {
        super(context);
        this.hasLable = hasLable;
        this.color = bgColor;
        this.startDegree = startDegree;
        this.addDegree = addDegree;
        this.percent = percent;
        this.title = title;
        this.showTitle = showTitle;
        this.showValue = showLabel;
        this.showPercent = showPercent;
        this.valueText = valueText;
        this.valueTextSize = valueTextSize;
        this.valueTextColor = valueTextColor;
        paintSec = new Paint();
        paintSec.setAntiAlias(true);// 抗锯齿
        paintSec.setColor(Color.parseColor(bgColor));// 画笔颜色
        paintTxt = new Paint();// 设置文本属性
        paintTxt.setStyle(Paint.Style.FILL);// 风格设置为实心
        paintTxt.setColor(Color.parseColor(valueTextColor));
        paintTxt.setTextSize(valueTextSize);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // A measured height of 0 makes the view square, using the width for both sides.
        if (height == 0) {
            height = width;
            setMeasuredDimension(width, height);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = getMeasuredWidth();
        // Same square fallback as onMeasure, so centerY matches the height the view was given.
        height = getMeasuredHeight() == 0 ? width : getMeasuredHeight();
        centerX = width / 2;
        centerY = height / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = getRectF();// 扇形的范围
        // Reset on each draw because the labelled branch below leaves paintSec in STROKE for the
        // leader line.
        paintSec.setStyle(Paint.Style.FILL);

        // Both angles scale with the shared progress: start 90 and sweep 90 at currentValue 0.5
        // draw from 45 sweeping 45, so sectors fan out from 0 as the value climbs.
        canvas.drawArc(rect, currentValue * startDegree, currentValue * addDegree, true, paintSec);

        Rect rectTitle = new Rect();
        Rect rectPercent = new Rect();
        if (showTitle) {
            paintTxt.getTextBounds(title, 0, title.length(), rectTitle);
        }

        // rectPercent measures whichever text goes under the title, valueText when percents are
        // off, so the centring below uses that text's width.
        if (!showPercent) {
            paintTxt.getTextBounds(valueText, 0, valueText.length(), rectPercent);
        } else {
            paintTxt.getTextBounds(percent, 0, percent.length(), rectPercent);
        }
        float xTitle = 0, yTitle = 0;
        float xPercent = 0, yPercent = 0;
        // xy holds unsigned offsets of the point at three quarters of pieRadius, and the quadrant
        // picks the signs since y grows downward. Mid angle 45 with radius 100 gives about (53,
        // 53), so case 1 puts the title at centerX+53, centerY+53 and the percent at half that
        // offset.
        float[] xy = arcTextXY();
        int xiangxian = getArea();
        // A quadrant of 0, for a mid angle of 360 or more such as start 300 plus half of sweep 160
        // (380), matches no case and leaves every label coordinate at 0.
        switch (xiangxian) {
            case 1:
                xTitle = centerX + xy[0];
                yTitle = centerY + xy[1];
                xPercent = centerX + xy[0] / 2;
                yPercent = centerY + xy[1] / 2;
                break;
            case 2:
                xTitle = centerX - xy[0];
                yTitle = centerY + xy[1];
                xPercent = centerX - xy[0] / 2;
                yPercent = centerY + xy[1] / 2;
                break;
            case 3:
                xTitle = centerX - xy[0];
                yTitle = centerY - xy[1];
                xPercent = centerX - xy[0] / 2;
                yPercent = centerY - xy[1] / 2;
                break;
            case 4:
                xTitle = centerX + xy[0];
                yTitle = centerY - xy[1];
                xPercent = centerX + xy[0] / 2;
                yPercent = centerY - xy[1] / 2;
                break;
        }
        // Below full progress only the arc is drawn and invalidate schedules another onDraw, so
        // the view redraws each frame until currentValue reaches 1 and only then shows text.
        if (currentValue < 1) {
            invalidate();

        } else {

            // Gap between title and value lines: a 30 px tall value bound gives 5 px.
            int space = rectPercent.height() / 6;
            if (hasLable) {// 有标签情况

                paintTxt.setColor(Color.parseColor(valueTextColor));
                if (showTitle) {
                    // Title sits 30 px beyond the label point, ending left of it on the left half
                    // and starting right of it otherwise.
                    float xT = xTitle < centerX ? xTitle - rectTitle.width() - 30 : 30 + xTitle;
                    float yT = yTitle + rectTitle.height() / 2;
                    canvas.drawText(title, xT, yT, paintTxt);
                }
                paintSec.setStyle(Paint.Style.STROKE);
                paintSec.setStrokeWidth(tool.getNativeSize(1));
                Path path = new Path();
                path.moveTo(centerX, centerY);
                path.lineTo(xTitle, yTitle);
                // Leader line runs from the center to the label point, then 20 px horizontally
                // outward.
                float xAxis = xTitle < centerX ? xTitle - 20 : 20 + xTitle;
                path.lineTo(xAxis, yTitle);
                canvas.drawPath(path, paintSec);
                if (showPercent) {
                    float xP = xPercent - rectPercent.width() / 2;
                    float yP = yPercent + rectPercent.height() / 2;
                    canvas.drawText(percent, xP, yP, paintTxt);
                }
            } else {
                if (showTitle) {//饼中展示名称
                    // Without labels the title is centred on the label point with its baseline
                    // space above it, and the value line goes below it.
                    float xT = xTitle - rectTitle.width() / 2;
                    float yT = yTitle - space;
                    canvas.drawText(title, xT, yT, paintTxt);
                }
                if (showPercent) {//显示饼自身value
                    float xP = xTitle - rectPercent.width() / 2;
                    float yP = yTitle + rectPercent.height() + space;
                    canvas.drawText(percent, xP, yP, paintTxt);
                } else if (showValue) {//非饼展示指定value
                    float xP = xTitle - rectPercent.width() / 2;
                    float yP = yTitle + rectPercent.height() + space;
                    canvas.drawText(valueText, xP, yP, paintTxt);
                }
            }
        }
    }

    public RectF getRectF() {
        // adjust reruns on every draw, recomputing the box and pieRadius from the current size and
        // center.
        adjust();
        RectF rect = new RectF();
        rect.set(left, top, right, bottom);// 设置个新的长方形
        return rect;

    }

    public void adjust() {
        // The pie fills the largest centred square: a 300x200 view gives left 50, top 0, right
        // 250, bottom 200 and pieRadius 100.
        if (!hasLable) {
            if (width > height) {

                // 下面是饼在中心时的参数
                left = centerX - centerY;
                top = 0;
                right = centerX + centerY;
                bottom = height;// 计算left，top，right， bottom

                pieRadius = centerY;

            } else {
                left = 0;
                top = centerY - centerX;
                right = width;
                bottom = centerY + centerX;
                pieRadius = centerX;
            }
        } else {
            if (width > height) {
                // 下面是饼在默认位置时参数
                float f = (1 - coef) * height / 2;
                left = centerX - centerY + f;
                top = f;
                right = centerX + centerY - f;

                bottom = height - f;// 计算left，top，right，bottom

                pieRadius = centerY;

            } else {
                float f = (1 - coef) * width / 2;
                left = f;
                top = centerY - centerX + f;
                right = width - f;
                bottom = centerY + centerX - f;

                pieRadius = centerX;
            }
        }
    }

    public float[] arcTextXY() {
        // The bisector of the sector, e.g. start 0 and sweep 90 give 45.
        midLineAngle = addDegree / 2 + startDegree;

        double xCos = pieRadius * 3 / 4 * (float) Math.cos(Math.toRadians(midLineAngle));
        double ySin = pieRadius * 3 / 4 * (float) Math.sin(Math.toRadians(midLineAngle));
        float[] xy = new float[]{Math.abs((float) xCos), Math.abs((float) ySin)};
        return xy;
    }

    public int getArea() {
        float midDegree;
        // Wraps startDegree in place, the negative branch adding 360 so -30 becomes 330; the field
        // keeps the wrapped value for later draws.
        if ((startDegree) >= 0) {
            startDegree %= 360;
        } else {
            startDegree = startDegree % 360 + 360;
        }

        midDegree = addDegree / 2 + startDegree;
        // Quadrants follow screen coordinates: 1 is lower right, 2 lower left, 3 upper left, 4
        // upper right.
        if (midDegree >= 0 && midDegree < 90) {
            return 1;
        } else if (midDegree >= 90 && midDegree < 180) {
            return 2;
        } else if (midDegree >= 180 && midDegree < 270) {
            return 3;
        } else if (midDegree >= 270 && midDegree < 360) {
            return 4;
        } else {
            return 0;
        }
    }

}
