/*
 * Draws a grouped bar chart from JavaScript options and data, with vertical bars when direction is
 * "x" and horizontal bars otherwise. setParam with "options" sets the style flags. setParam with
 * "data" then parses each series into Bar objects through init or initPer, tracks the data maximum
 * and the label extremes, builds the value-axis labels and requests a layout pass. onLayout turns
 * the measured view size and label widths into axis lengths and per-slot steps; dispatchDraw uses
 * these to move the canvas origin and draw labels, bars and axis lines. Bar lengths are scaled by
 * currentXY, which animation() moves from 0 to 1. Options must arrive before data, because
 * direction, type and doubleAxis decide how the data is parsed.
 */
package cn.valbetor.embed.tebarchartembed;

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
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates are canvas pixels with y growing downward, so lengths that point up from the chart
 * origin are stored as negative numbers.
 */
public class TEBarChartEmbed extends Embed {
    /***
     * 一个条形图
     */
    class Bar {
        /** 条形颜色 */
        String barColor = "#ff0000";
        /** 条形名字 */
        String barName = "bar";
        /** 各数据项的颜色 */
        String[] colors = new String[]{};
        /** 数据 */
        String[] data = new String[]{"14", "22", "46", "31", "11", "5", "28"};
    }
    /**
     * NORMAL scales bars against the computed tick labels; PERCENT scales them against a fixed 0
     * to 100 range and uses the coordinateY2 labels.
     */
    public enum Type{NORMAL, PERCENT};
    /** 是否开启动画 */
    public boolean animation = true;
    /** 动画时长 */
    public long duration = 2000;
    /** 图表方向*/
    String direction = "x";
    /** 视图宽高 */
    float height, width;
    /** 最大最小值  */
    float min, max;
    /** 最大数据长度 */
    float maxLength;
    /**
     * Bounds of the longest label, measured at native size 13 in onLayout. Its width sets the left
     * margin in vertical mode and the label column in horizontal mode.
     */
    private Rect longestRect;
    /**
     * Bounds of the shortest category title, used only in horizontal mode to choose translateX.
     */
    private Rect shortestRect;
    private boolean isDraw;
    /** 间距 */
    float spacing = tool.getNativeSize(5f);
    /** 是否显示单位 */
    boolean showUnit = true;
    /** 单位 */
    String unit = "万元";
    /** 是否显示条形上的数字 */
    boolean showValue = false;
    /** 是否开启双轴 */
    boolean doubleAxis = false;
    /** 数值文字颜色 */
    String valueTextColor = "#000000";
    /**
     * Already converted to native size, unlike axisTextSize, which is kept as a raw string and
     * converted at draw time.
     */
    float valueTextSize = tool.getNativeSize(13);
    /** 是否开启3D效果**/
    boolean show3DEffect = false;
    /** 是否显示x轴**/
    private boolean showX = true;
    /** 是否显示y轴**/
    private boolean showY = true;
    /** 坐标轴文字颜色**/
    private String axisTextColor = "#5A5A5A";
    /** 坐标轴文字大小**/
    private String axisTextSize = "13";
    /** 坐标轴线颜色**/
    private String axisColor = "#5A5A5A";
    /** 坐标轴线大小**/
    private String axisWidth = "5";
    /**图表类型**/
    Type type = Type.NORMAL;
    /** 条形数值附加值 */
    private String valueAdditional = "";
    /**x轴的长度*/
    float lengthX;

    /**
     * Signed plot height: negative because it points up from the translated origin. Horizontal
     * mode negates it to get downward lengths.
     */
    float lengthY;
    /**
     * Width of one category slot in vertical mode; in horizontal mode dispatchDraw reuses it as
     * the step between value tick labels.
     */
    float eachXLength;
    /**
     * Signed step per value tick in vertical mode, or per category row in horizontal mode;
     * negative in both cases.
     */
    float eachYLength;
    /**初始平移长度*/
    private int translateX;
    /** 条形列表*/
    List<Bar> barList = new ArrayList<Bar>();
    // 坐标轴字符
    String[] coordinateX = new String[]{"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    /**
     * Value-axis labels, rebuilt by getCoordinateY from the data maximum or replaced by
     * coordinateY2 in percent mode; getCoordinate treats the last entry as the top of the scale.
     */
    String[] coordinateY = new String[]{"10", "20", "30", "40", "50"};
    /**
     * Percent labels, used as the whole value axis in PERCENT mode and as the second axis when
     * doubleAxis is on.
     */
    String[] coordinateY2 = new String[]{"25%", "50%", "75%", "100%"};
    // 当前的动画进度，范围[0-1]
    float currentXY = 0;
    // 条形的宽度
    float barLength = 0;
    // 文字间距
    float space = 0;
    /**
     * Widest label text: a category title in horizontal mode (set by init or initPer), or a value
     * tick in vertical mode (set by getCoordinateY).
     */
    String longest = "";
    /**
     * Shortest category title, tracked only in horizontal mode; empty until the first title is
     * seen.
     */
    String shortest = "";
    /**
     * Thickness of one bar: the category group size divided by the number of series.
     */
    float barLengthEach = 0;

    /**
     * Reused for every 3D face and reset before each shape.
     */
    private Path path = new Path();
    /**
     * Shared by axes, value text and bars, so color, text size, style and alpha are set before
     * each use and restored after 3D faces.
     */
    Paint paint = new Paint();

    /**
     * Used only for the wrapped category titles in horizontal mode.
     */
    private TextPaint textPaint;

    public TEBarChartEmbed(Context context, TmlElement element) {
        super(context, element);
        paint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    public void setDirection(String direction){
        this.direction = direction;
    }

    /**
     * Reads data item i of a series into the title and value arrays, then updates min, max and the
     * label extremes. Items must be fed from index 0 upward, because i == 0 seeds min.
     */
    public void init(V8Object obj, int i, Bar bar){
        coordinateX[i] = tool.isParamInvaild("title", obj, "标题");
        bar.data[i] = tool.isParamInvaild("value", obj, "0");
        if (obj.contains("color")) {
            bar.colors[i] = obj.getString("color");
        }
        // An empty value becomes "0" so the parsing below and the "0" checks in dispatchDraw see a
        // number.
        if (bar.data[i].equals("")) {
            bar.data[i] = "0";
        }
        // 求出最小值和最大值
        if (i == 0) {
            // Commas are stripped before parsing, so "1,200" counts as 1200; a non-numeric value
            // throws NumberFormatException.
            min = Float.parseFloat(bar.data[0].replace(",", ""));
        } else if (min > Float.parseFloat(bar.data[i].replace(",", ""))) {
            min = Float.parseFloat(bar.data[i].replace(",", ""));
        }
        if (max < Float.parseFloat(bar.data[i].replace(",", ""))) {
            max = Float.parseFloat(bar.data[i].replace(",", ""));
        }
        // max restarts at 0 for each data call, so a data set that is all zero or negative leaves
        // it at 1, which keeps log10 in getCoordinateY finite.
        if (max == 0) {
            max = 1;
        }
        // Label extremes matter only in horizontal mode, where category titles fill the left
        // column; vertical mode measures tick labels instead.
        if (!direction.equals("x")) {
            if (coordinateX[i].length() > longest.length()) {
                longest = coordinateX[i];
            }
            // The empty check lets the first title seed shortest.
            if (shortest.equals("") || coordinateX[i].length() < shortest.length()) {
                shortest = coordinateX[i];
            }
        }
    }

    /**
     * Percent variant: titles and label extremes are handled the same way, but values skip min and
     * max because the scale is fixed at 0 to 100.
     */
    public void initPer(V8Object obj, int i, Bar bar){
        coordinateX[i] = tool.isParamInvaild("title", obj, "标题");
        bar.data[i] = tool.isParamInvaildPer("value", obj, "0");
        if (!direction.equals("x")) {
            if (coordinateX[i].length() > longest.length()) {
                longest = coordinateX[i];
            }
            if (shortest.equals("") || coordinateX[i].length() < shortest.length()) {
                shortest = coordinateX[i];
            }
        }
    }

    /**
     * Recomputes axis geometry from the measured size and the label extremes, so it must run after
     * data has set longest, shortest, maxLength and coordinateY; the data handler requests a
     * layout pass for this.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Paint measurePaint = new Paint();
        measurePaint.setTextSize(tool.getNativeSize(13f));
        longestRect = getTextRect(longest, measurePaint);
        shortestRect = getTextRect(shortest, measurePaint);
        Rect unitRect = getTextRect(unit, measurePaint);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Margin between the plot and the view edges, one fifteenth of the width: 30 px on a 450
        // px view.
        space = width/15f;
        if (direction.equals("x")) {
            // Leaves room on the left for the widest tick label plus half its height as a gap.
            lengthX = width - space - longestRect.width() - longestRect.height()/2 - (direction.equals("x")? 0 : (showUnit? unitRect.width() : 0));
            // Negative height: two margins are taken off the view height, plus two label heights
            // when the unit is shown above the axis.
            lengthY = -height + space + space + (showUnit? longestRect.height()*2 : 0);
            // Example: lengthX 400 with 5 categories gives 80 px slots.
            eachXLength = lengthX / maxLength;
            eachYLength = lengthY / coordinateY.length;
        } else {
            // Picks the label column width: half the longest title when titles vary a lot, the
            // full width when the longest is at most 50 native units, else the average of longest
            // and shortest. Example: longest 120, shortest 40 gives 60.
            if (shortestRect.width() <= longestRect.width()/2) {
                translateX = longestRect.width()/2;
            } else if (longestRect.width() <= tool.getNativeSize(50)) {
                translateX = longestRect.width();
            } else {
                translateX = (longestRect.width() + shortestRect.width())/2;
            }
            lengthX = width - space - translateX - (showUnit? unitRect.width() : 0);
            lengthY = - height + space + space;
            // With a second axis, lengthY moves one margin toward zero, which leaves room for the
            // second axis labels below the plot.
            if (doubleAxis) {
                lengthY += space;
            }
            eachYLength = lengthY / maxLength;
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        paint.setColor(Color.parseColor(axisTextColor));
        paint.setTextSize(tool.getNativeSize(Float.parseFloat(axisTextSize)));

        float  x1, y1;

        if (direction.equals("x")) {
            if (type == Type.PERCENT) {
                Rect r = getTextRect(coordinateY[coordinateY.length-1], paint);
                // Moves the origin to the bottom-left of the plot. Percent mode sizes the margin
                // on the last value label instead of longest.
                canvas.translate(r.width() + r.height() / 2, this.height - space);
            } else {
                canvas.translate(longestRect.width() + longestRect.height() / 2, this.height - space);
            }
            // Group width per category, leaving spacing as the gap between groups.
            barLength = eachXLength - spacing;
            for (int i = 0; i < coordinateX.length; i++) {
                Rect r = getTextRect(coordinateX[i], paint);
                // Centers the title under its group; the text is drawn 1.5 text heights below the
                // axis, since positive y points down.
                x1 = barLength/2f + i*eachXLength + spacing;
                canvas.drawText("" + coordinateX[i], x1 -r.width()/2 , r.height() *3/2 , paint);
            }
            y1 = 0;
            for (int i = 0; i < coordinateY.length; i++) {
                Rect r = getTextRect(coordinateY[i], paint);
                // Adding the negative step each time puts tick i at (i + 1) times eachYLength, so
                // the last tick sits at lengthY.
                y1 += eachYLength;
                if (showY) {
                    canvas.drawText(coordinateY[i], -r.width() - r.height() / 2, y1 + r.height() / 2, paint);
                    if (i == 0) {
                        // The zero label is drawn once, at the origin.
                        canvas.drawText("0", -r.width() - r.height() / 2, r.height() / 2, paint);
                    }
                }
            }

            paint.setStyle(Paint.Style.FILL);

            // Example: 2 series with eachXLength 60 and spacing 10 give a 50 px group and 25 px
            // bars.
            barLengthEach = barLength/barList.size();

            for (int j = 0; j < barList.size(); j++) {
                Bar bar = barList.get(j);
                float[] coor = new float[bar.data.length];
                for (int i = 0; i < bar.data.length; i++) {
                    if (type == Type.PERCENT) {
                        coor[i] = getCoordinatePer(Float.parseFloat(bar.data[i].replace(",", "")), lengthY);
                    } else {
                        coor[i] = getCoordinate(Float.parseFloat(bar.data[i].replace(",", "")), lengthY);
                    }
                    // Bar j of category i starts spacing in, then j bars further. right subtracts
                    // the bars after it, so right minus left equals barLengthEach. With the
                    // numbers above, category 0 spans 10 to 35 and 35 to 60.
                    float left = eachXLength*i + spacing + j*barLengthEach;
                    float right = eachXLength*(i+1) - barLengthEach*(barList.size()-1-j);
                    Rect textR = getTextRect("" + bar.data[i], paint);
                    // A per-item color wins over the series color; items without one stay null in
                    // colors.
                    if (i < bar.colors.length && bar.colors[i] != null) {
                        paint.setColor(Color.parseColor(bar.colors[i]));
                    } else {
                        paint.setColor(Color.parseColor(bar.barColor));
                    }

                    if (showValue) {
                        // The text color replaces the bar color only for the label, so the bar
                        // color is saved and restored before the bar is filled.
                        int barPaintColor = paint.getColor();
                        paint.setTextSize(valueTextSize);
                        paint.setColor(Color.parseColor(valueTextColor));
                        // A "0" value gets no label. Other labels are drawn one text height above
                        // the animated bar top.
                        if (!bar.data[i].equals("0")) {
                            canvas.drawText(bar.data[i]+ valueAdditional, 0, (bar.data[i]+ valueAdditional).length(), barLengthEach/2f + left - textR.width()/2, coor[i] * currentXY - textR.height(), paint);
                        }
                        paint.setColor(barPaintColor);
                    }
                    // Fakes depth by splitting the bar at its middle: a right face, a translucent
                    // diamond cap and a translucent left face, all outlined in white. The cap
                    // points lie a quarter and a half of the bar width below the top.
                    if (show3DEffect) {
                        float top =  coor[i] * currentXY;
                        if (!bar.data[i].equals("0")) {
                            float left1 = left + (right - left)/2f;
                            float top1 = top + (right - left)/4f;
                            float top2 = top + (right - left)/2f;
                            path.reset();
                            path.moveTo(left1, top2);
                            path.lineTo(left1, 0);
                            path.lineTo(right, 0);
                            path.lineTo(right, top1);
                            path.close();
                            canvas.drawPath(path, paint);
                            path.reset();
                            path.moveTo(left1, top2);
                            path.lineTo(left, top1);
                            path.lineTo(left1, top);
                            path.lineTo(right, top1);
                            path.close();
                            // Alpha is set after setColor so the cap and left face draw
                            // translucent; it returns to 255 after the outlines.
                            paint.setAlpha(160);
                            canvas.drawPath(path, paint);
                            path.reset();
                            path.moveTo(left1, top2);
                            path.lineTo(left, top1);
                            path.lineTo(left, 0);
                            path.lineTo(left1, 0);
                            canvas.drawPath(path, paint);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.WHITE);
                            canvas.drawLine(left, top1, left1, top2, paint);
                            canvas.drawLine(left1, top2, right, top1, paint);
                            canvas.drawLine(left1, top2, left1, 0, paint);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setAlpha(255);
                        }
                    } else {
                        // Flat bar from the axis at y = 0 up to the scaled top; currentXY grows it
                        // during the animation.
                        canvas.drawRect(left, coor[i] * currentXY, right, 0, paint);
                    }
                }
            }
            // axisWidth is used in raw pixels and is not passed through getNativeSize.
            paint.setStrokeWidth(Float.parseFloat(axisWidth));
            paint.setColor(Color.parseColor(axisColor));
            if (showX)
                canvas.drawLine(0, 0, lengthX, 0, paint);
            if (showUnit) {
                paint.setTextSize(tool.getNativeSize(13f));
                Rect unitRect = getTextRect(unit, paint);
                // The unit sits above the y axis, and that axis is shortened by the unit height so
                // the line stops below the text.
                canvas.drawText(unit, 0, unit.length(), -unitRect.width()/2, lengthY -unitRect.height()*2+unitRect.height()/3, paint);
                if (showY)
                    canvas.drawLine(0, 0, 0, lengthY -unitRect.height(), paint);
            } else {
                if (showY)
                    canvas.drawLine(0, 0, 0, lengthY, paint);
            }
            // Resets the stroke width so later text and outlines on this paint start thin.
            paint.setStrokeWidth(1);
        } else {
            // Horizontal mode: the origin sits at the top-left of the plot, right of the label
            // column. Values grow right along x, and categories stack downward in rows of height
            // -eachYLength.
            textPaint.setColor(Color.parseColor(axisTextColor));
            textPaint.setTextSize(tool.getNativeSize(Float.parseFloat(axisTextSize)));
            canvas.translate(translateX, space);

            barLength = eachYLength - spacing;
            Rect unitRect = getTextRect(unit, paint);
            // Step between value ticks along the x axis; the same field is reused later for the
            // second axis labels.
            eachXLength = lengthX / coordinateY.length;

            // Value tick labels sit above the plot, one text height above y = 0.
            Rect textxr = getTextRect("0", paint);
            if (showX)
                canvas.drawText("0", 0 - textxr.width()/2, -textxr.height(), paint);

            for (int i = 0; i < coordinateY.length; i++) {
                textxr = getTextRect(coordinateY[i], paint);

                x1 = (i + 1) * eachXLength;
                if (showX)
                    canvas.drawText(coordinateY[i], x1 - textxr.width() / 2, -textxr.height(), paint);
            }

            if (doubleAxis) {
                eachXLength = lengthX / coordinateY2.length;

                textxr = getTextRect("0%", paint);
                // Percent labels go below the plot, since -lengthY is the positive plot height.
                canvas.drawText("0%", 0 - textxr.width()/2, -lengthY + textxr.height()*1.5f + space, paint);

                for (int i = 0; i < coordinateY2.length; i++) {
                    textxr = getTextRect(coordinateY2[i], paint);

                    x1 = (i + 1) * eachXLength;
                    canvas.drawText(coordinateY2[i], x1 - textxr.width()/2, -lengthY + textxr.height()*1.5f + space, paint);
                }
            }

            // Row height minus the gap, split among the series as in vertical mode.
            barLength = -eachYLength - spacing;
            barLengthEach = barLength/barList.size();

            for (int i = 0; i < coordinateX.length; i++) {
                getTextRect(coordinateX[i], textPaint);
                // textxr still holds the bounds of the last tick label here, so its height shifts
                // every title by the same amount.
                y1 = spacing + barLength/2f + textxr.height()/2 + i*-eachYLength;

                // Wraps and centers each title within translateX; translating by minus the layout
                // width places the block in the column left of the axis.
                StaticLayout staticLayout  = new StaticLayout(coordinateX[i], textPaint, translateX, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
                canvas.save();
                canvas.translate(-staticLayout.getWidth(), y1 - barLengthEach/2f - staticLayout.getHeight()/4);
                staticLayout.draw(canvas);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < barList.size(); j++) {
                Bar bar = barList.get(j);
                float[] coor = new float[bar.data.length];
                for (int i = 0; i < bar.data.length; i++) {
                    // With doubleAxis, the second series is scaled on 0 to 100 to match the
                    // percent axis; its values were read by initPer.
                    if (doubleAxis && j == 1) {
                        coor[i] = getCoordinatePer(Float.parseFloat(bar.data[i].replace(",", "")), lengthX);
                    } else if (type == Type.PERCENT) {
                        coor[i] = getCoordinatePer(Float.parseFloat(bar.data[i].replace(",", "")), lengthX);
                    } else {
                        coor[i] = getCoordinate(Float.parseFloat(bar.data[i].replace(",", "")), lengthX);
                    }
                    // Rows step down by -eachYLength per category, and each series takes a band of
                    // barLengthEach inside its row.
                    float top = spacing + i*-eachYLength + j*barLengthEach;
                    float bottom = spacing + (j+1)*barLengthEach + i*-eachYLength;
                    Rect textR = getTextRect("" + bar.data[i], paint);
                    if (i < bar.colors.length && bar.colors[i] != null) {
                        paint.setColor(Color.parseColor(bar.colors[i]));
                    } else {
                        paint.setColor(Color.parseColor(bar.barColor));
                    }
                    if (showValue) {
                        int barPaintColor = paint.getColor();
                        paint.setColor(Color.parseColor(valueTextColor));
                        if (!bar.data[i].equals("0")) {
                            paint.setTextSize(valueTextSize);
                            // Value text starts one text height right of the bar end and is
                            // vertically centered in the band.
                            canvas.drawText(bar.data[i]+ valueAdditional, 0, (bar.data[i]+ valueAdditional).length(), coor[i] * currentXY + textR.height(), spacing + (j+1)*barLengthEach - barLengthEach/2f+textR.height()/2 + i*-eachYLength, paint);
                        }
                        paint.setColor(barPaintColor);
                    }
                    // Same 3D construction as vertical mode, turned so the cap sits at the bar's
                    // right end; the offsets come from the negative band height, top minus bottom.
                    if (show3DEffect && !bar.data[i].equals("0")) {
                        float top1 = bottom + (top - bottom)/2f;
                        float right = coor[i] * currentXY;
                        float right1 = right+ (top - bottom)/4f;
                        float right2 = right + (top - bottom)/2f;
                        path.reset();
                        path.moveTo(right2, top1);
                        path.lineTo(0, top1);
                        path.lineTo(0, bottom);
                        path.lineTo(right1, bottom);
                        path.close();
                        canvas.drawPath(path, paint);
                        path.reset();
                        path.moveTo(right2, top1);
                        path.lineTo(right1, bottom);
                        path.lineTo(right, top1);
                        path.lineTo(right1, top);
                        path.close();
                        paint.setAlpha(160);
                        canvas.drawPath(path, paint);
                        path.reset();
                        path.moveTo(right2, top1);
                        path.lineTo(0, top1);
                        path.lineTo(0, top);
                        path.lineTo(right1, top);
                        path.close();
                        canvas.drawPath(path, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.WHITE);
                        canvas.drawLine(right2, top1, 0, top1, paint);
                        canvas.drawLine(right2, top1, right1, top, paint);
                        canvas.drawLine(right2, top1, right1, bottom, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAlpha(255);
                    } else {
                        canvas.drawRect(0, top, coor[i] * currentXY, bottom, paint);
                    }
                }
            }
            paint.setStrokeWidth(Float.parseFloat(axisWidth));
            paint.setColor(Color.parseColor(axisColor));
            // With a second axis, the y line stops spacing short, and a matching line closes the
            // bottom of the plot where the percent labels sit.
            if (doubleAxis) {
                if (showY)
                    canvas.drawLine(0, 0, 0, -lengthY + spacing, paint);
                if (showX)
                    canvas.drawLine(0, 0, lengthX, 0, paint);
                canvas.drawLine(0, -lengthY+spacing, lengthX, -lengthY + spacing, paint);
            } else {
                if (showY)
                    canvas.drawLine(0, 0, 0, -lengthY, paint);
                if (showX)
                    canvas.drawLine(0, 0, lengthX, 0, paint);
            }
            if (showUnit) {
                // The unit is drawn past the right end of the x axis, on the tick-label row.
                canvas.drawText(unit, 0, unit.length(), lengthX, -unitRect.height() / 2 + textxr.height(), paint);
            }
            paint.setStrokeWidth(1);
        }
    }

    /**
     * Returns a new Rect holding the paint's pixel bounds for the text; its width and height drive
     * most of the centering above.
     */
    public Rect getTextRect(String text, Paint measurePaint){
        Rect r = new Rect();
        measurePaint.getTextBounds(text, 0, text.length(), r);
        return r;
    }

    /**
     * Each frame stores the decelerating 0-to-1 value in currentXY and invalidates the view, so
     * dispatchDraw redraws the bars at that fraction of their full length. Each call starts a new,
     * separate animator.
     */
    public void animation(){
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentXY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration).start();
    }

    /** 根据最大值计算y轴刻度 */
    public void getCoordinateY(float max, float min){
        // degree sets both the tick count and the step size. Example: max 460 gives floor(2.66) +
        // 2 = 4 ticks.
        int degree = (int)Math.floor(Math.log10(max))+2;
        // Values far below 1 give a degree of zero or less; adding 2 brings it back above zero so
        // the array size is valid. For max = 0.005, degree goes from -1 to 1.
        while (degree <= 0) {
            degree += 2;
        }
        // Grad is the starting step and De*5 is the increment; for degree 4 these are 10 and 5.
        float Grad =(float) (Math.pow(10, degree-3));
        float De = (float) (Math.pow(10,degree-4));
        float i = Grad;
        // The step grows until degree steps exceed max. For 460, 4*115 = 460 is not enough, so the
        // step becomes 120 and the ticks are 120, 240, 360 and 480.
        while (degree*i <= max) {
            i += De*5;
        }

        // Rounding to two decimals trims float error left by the repeated additions.
        i = new BigDecimal(i).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float[] values = new float[degree];
        for (int j = 0; j < degree ; j++) {
            if ((j+1)*i%1 != 0){
                values[j] = (j+1)*i;
            } else {
                values[j] = (j+1)*i;
            }
        }

        // tool.formatCount turns the values into label strings; getCoordinate later parses the
        // last one back as the top of the scale.
        coordinateY = tool.formatCount(values);

        // In vertical mode, a tick label wider than the first becomes longest, which sizes the
        // left margin in onLayout.
        if (direction.equals("x")) {
            Rect longestRect = getTextRect(coordinateY[0], paint);
            for (int j = 0; j < values.length; j++) {
                Rect r = getTextRect(coordinateY[j], paint);
                if (longestRect.width() < r.width()) {
                    longest = coordinateY[j];
                }
            }
            if (longest == "") {
                longest = max+"";
            }
        }
    }

    /**
     * Linear map from a value to a signed pixel offset, with 0 at the axis. Example: value 240,
     * top tick 480 and length -400 give -200.
     */
    public float getCoordinate(float y, float lengthY){
        float y2 = lengthY;
        float yMin = 0;
        float yMax = Float.parseFloat(coordinateY[coordinateY.length-1]);
        float b = (y2-0)/(yMax-yMin)*(y-yMin);
        return b;
    }

    /**
     * Same map against a fixed 0 to 100 scale: 25 on a length of 400 gives 100.
     */
    public float getCoordinatePer(float y, float lengthY){
        float y2 = lengthY;
        float yMin = 0;
        float yMax = 100;
        float b = (y2-0)/(yMax-yMin)*(y-yMin);
        return b;
    }

    /**
     * Handles single attributes as strings; names not listed only reach the superclass.
     * parseBoolean gives false for anything but "true" in any letter case, and a duration or size
     * that isn't a number throws NumberFormatException.
     */
    @Override
    public void setParam(String name, String value){
        super.setParam(name, value);
        if (name.equals("direction")) {
            this.direction = value;
        } else if (name.equals("animation")) {
            this.animation = Boolean.parseBoolean(value);
        } else if (name.equals("duration")) {
            this.duration = Long.parseLong(value);
        } else if (name.equals("unit")) {
            this.unit = value;
        } else if (name.equals("showUnit")) {
            this.showUnit = Boolean.parseBoolean(value);
        } else if (name.equals("showValue")) {
            this.showValue = Boolean.parseBoolean(value);
        } else if (name.equals("valueTextColor")) {
            this.valueTextColor = value;
        } else if (name.equals("valueTextSize")) {
            // The size is converted to native units on entry, so draw code uses it directly.
            this.valueTextSize = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("spacing")) {
            this.spacing = tool.getNativeSize(Float.parseFloat(value));
        } else if (name.equals("doubleAxis")) {
            this.doubleAxis = Boolean.parseBoolean(value);
        } else if (name.equals("type")){
            // Only the exact lowercase "percent" selects PERCENT; any other value falls back to
            // NORMAL.
            if("percent".equals(value)){
                type = Type.PERCENT;
            }else{
                type = Type.NORMAL;
            }
        } else if (name.equals("show3DEffect")) {
            this.show3DEffect = Boolean.parseBoolean(value);
        } else if (name.equals("valueAdditional")){
            this.valueAdditional = value;
        } else if (name.equals("showX")){
            this.showX = Boolean.parseBoolean(value);
        } else if (name.equals("showY")){
            this.showY = Boolean.parseBoolean(value);
        }  else if (name.equals("axisTextColor")){
            this.axisTextColor = value;
        }  else if (name.equals("axisTextSize")){
            this.axisTextSize = value;
        }  else if (name.equals("axisColor")){
            this.axisColor = value;
        }  else if (name.equals("axisWidth")){
            this.axisWidth = value;
        }
    }

    /**
     * "options" copies style keys from a V8 object, keeping the current value for most absent
     * keys; "data" rebuilds all series and the axes.
     */
    @Override
    public void setParam(String name, Object value){
        super.setParam(name, value);
        if (name.equals("options")) {
            V8Object obj = (V8Object) value;

            this.unit = tool.isParamInvaild("unit", obj, this.unit);
            this.valueAdditional = tool.isParamInvaild("valueAdditional", obj, this.valueAdditional);
            this.axisTextColor = tool.isParamInvaild("axisTextColor", obj, this.axisTextColor);
            this.axisTextSize = tool.isParamInvaild("axisTextSize", obj, this.axisTextSize);
            this.axisColor = tool.isParamInvaild("axisColor", obj, this.axisColor);
            this.axisWidth = tool.isParamInvaild("axisWidth", obj, this.axisWidth);
            this.spacing = tool.getNativeSizeParam("spacing", obj, this.spacing);
            this.showUnit = Boolean.parseBoolean(tool.isParamInvaild("showUnit", obj, String.valueOf(this.showUnit)));
            this.animation = Boolean.parseBoolean(tool.isParamInvaild("animation", obj, String.valueOf(this.animation)));
            this.duration = Long.parseLong(tool.isParamInvaild("duration", obj, String.valueOf(this.duration)));
            this.showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue", obj, String.valueOf(this.showValue)));
            this.direction = tool.isParamInvaild("direction", obj, this.direction);
            this.valueTextColor = tool.isParamInvaild("valueTextColor", obj, this.valueTextColor);
            this.valueTextSize = tool.getNativeSizeParam("valueTextSize", obj, this.valueTextSize);
            // Unlike the keys above, these fall back to fixed defaults, so an options object that
            // lacks them resets doubleAxis, show3DEffect, showX, showY and type.
            this.doubleAxis = Boolean.parseBoolean(tool.isParamInvaild("doubleAxis", obj, "false"));
            this.show3DEffect = Boolean.parseBoolean(tool.isParamInvaild("show3DEffect", obj, "false"));
            this.showX = Boolean.parseBoolean(tool.isParamInvaild("showX", obj, "true"));
            this.showY = Boolean.parseBoolean(tool.isParamInvaild("showY", obj, "true"));

            String type =  tool.isParamInvaild("type", obj, "normal");
            if("percent".equals(type)){
                this.type = Type.PERCENT;
            }else{
                this.type = Type.NORMAL;
            }
        } else if (name.equals("data")) {
            // Each data call replaces all series and restarts max at 0; min is reseeded by init at
            // index 0.
            barList = new ArrayList<Bar>();
            max = 0;

            V8Array array = (V8Array) value;
            for (int i = 0; i < array.length(); i++) {
                V8Object obj = array.getObject(i);
                Bar bar = new Bar();
                bar.barColor = tool.isParamInvaild("barColor", obj, bar.barColor);
                bar.barName = tool.isParamInvaild("barName", obj, bar.barName);

                if (obj.contains("data")) {
                    V8Array arrayData = obj.getArray("data");
                    // Each series reallocates coordinateX, so the last series with data supplies
                    // the category titles; maxLength keeps the longest series length for slot
                    // sizing.
                    coordinateX = new String[arrayData.length()];
                    maxLength = maxLength> coordinateX.length ? maxLength: coordinateX.length;

                    bar.data = new String[arrayData.length()];
                    bar.colors = new String[arrayData.length()];
                    // The second series on a double axis is always read as percent.
                    if (doubleAxis && i == 1) {
                        for (int j = 0; j < arrayData.length(); j++) {
                            V8Object objdata = arrayData.getObject(j);

                            initPer(objdata, j, bar);
                        }
                    } else {
                        if (type == Type.PERCENT) {
                            for (int j = 0; j < arrayData.length(); j++) {
                                V8Object objdata = arrayData.getObject(j);

                                initPer(objdata, j, bar);
                            }
                        } else {
                            for (int j = 0; j < arrayData.length(); j++) {
                                V8Object objdata = arrayData.getObject(j);

                                init(objdata, j, bar);
                            }
                        }
                    }
                    // An empty series sets longest to a two-character placeholder so the label
                    // widths aren't zero.
                    if (arrayData.length() == 0){
                        longest = "00";
                    }
                }
                barList.add(bar);
            }

            // Percent mode shares the coordinateY2 array as its value axis; normal mode derives
            // the ticks from max.
            if (type == Type.PERCENT) {
                coordinateY = coordinateY2;
            } else {
                getCoordinateY(max,min);
            }

            // requestLayout reruns onLayout with the new labels and lengths; without animation,
            // bars draw at full size at once.
            requestLayout();
            isDraw = true;
            if (animation) {
                animation();
            } else {
                currentXY = 1f;
            }
        }
    }
}
