/*
 * Draws a bar chart on the canvas with a depth effect: each bar gets a front face, a lighter top
 * face and a darker side face, all standing on a slab. The setters only store settings;
 * chartRender() invalidates the view, and onDraw() then draws everything in one pass. onDraw()
 * first fits a plot rectangle inside the view using text metrics. It then draws axisStep + 1 grid
 * levels with their value labels, the slab and the axes. Next, each label except the last gets a
 * slot holding one bar per series, and the last label is drawn under the right end of the plot. A
 * single Paint and a single Path are shared by every step, so each step sets the colour, style or
 * alignment it needs before it draws.
 */
package com.valbetor.embed.barchart3d.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart with a depth effect: each bar is a front face with a lighter top and a darker side,
 * standing on a base slab. The value axis runs from axisMin to axisMax in axisStep steps; the
 * chart labels name the bars in order and the last label names the x axis.
 */
public class BarChart3DView extends View {
    /**
     * Paint state carries over between steps and between frames, so every drawing step sets its
     * own colour and alignment first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset before each shape, since the slab and the faces of every bar reuse this one path.
     */
    private final Path path = new Path();
    /**
     * onDraw returns early when axisMax equals axisMin, which keeps the divisions by (axisMax -
     * axisMin) from dividing by zero.
     */
    private int axisMax = 100, axisMin = 0, axisStep = 5;
    private float textSize = 24f;
    private int baseColor = Color.LTGRAY;
    private boolean showRoundBorder = true, hideAxisLine, hideTickMarks, hideBacLines;
    private List<String> chartLabels = new ArrayList<>();
    private List<BarData> barDataList = new ArrayList<>();

    public BarChart3DView(Context context) {
        super(context);
    }

    public void setAxisMax(int max) { axisMax = max; }
    public void setAxisMin(int min) { axisMin = min; }
    /** The number of steps between axisMin and axisMax. */
    public void setAxisStep(int count) { axisStep = Math.max(1, count); }
    public void setTextSize(float size) { textSize = size; }
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void setBaseColor(String color) { baseColor = Color.parseColor(color); }
    public void setShowRoundBorder(boolean show) { showRoundBorder = show; }
    public void setHideAxisLine(boolean hide) { hideAxisLine = hide; }
    public void setHideTickMarks(boolean hide) { hideTickMarks = hide; }
    public void setHideBacLines(boolean hide) { hideBacLines = hide; }
    /**
     * The list is copied, so later changes to the caller's list do not reach the chart.
     */
    public void setChartLabels(List<String> labels) { chartLabels = new ArrayList<>(labels); }
    public void setBarDataList(List<BarData> list) { barDataList = new ArrayList<>(list); }

    /**
     * Returns the internal list itself, so changes made through it show up at the next draw.
     */
    public List<BarData> getBarDataList() { return barDataList; }

    /** Redraws with the current settings and data. */
    public void chartRender() {
        // The setters do not redraw; this schedules onDraw with whatever settings and data are
        // current.
        invalidate();
    }

    /**
     * Scales each RGB channel by the factor and clamps it at 255, keeping alpha. For example, a
     * red channel of 200 becomes 255 at 1.3 (260 clamped) and 140 at 0.7.
     */
    private static int shade(int color, float factor) {
        return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)), Math.min(255, (int) (Color.blue(color) * factor)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize);
        // Reserves the width of the axisMax text plus 8 px on the left for the value labels.
        float labelWidth = paint.measureText(String.valueOf(axisMax)) + 8;
        float line = paint.getFontSpacing();
        // Keeps two text lines above the plot for the value texts over the bars, and two below for
        // the bar labels and the x-axis label.
        RectF plot = new RectF(labelWidth + 8, line * 2, getWidth() - 16, getHeight() - line * 2);
        // Stops when the view is too small for a plot, or when the axis has no span.
        if (plot.width() <= 0 || plot.height() <= 0 || axisMax == axisMin) return;
        // Depth is one thirtieth of the plot width, capped at 16 px: a plot 300 px wide gives 10,
        // and one 900 px wide gives 16.
        float depth = Math.min(plot.width() / 30f, 16f);

        if (showRoundBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRoundRect(new RectF(1, 1, getWidth() - 1, getHeight() - 1), 12, 12, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i <= axisStep; i++) {
            // Float division keeps levels between whole numbers. With min 0, max 100 and step 5,
            // the levels are 0, 20, 40, 60, 80 and 100.
            float value = axisMin + (axisMax - axisMin) * i / (float) axisStep;
            // Level 0 sits on the plot bottom and level axisStep on the plot top.
            float y = plot.bottom - plot.height() * i / axisStep;
            if (!hideBacLines) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            if (!hideTickMarks) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(plot.left - 6, y, plot.left, y, paint);
            }
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            // Whole values print without ".0". Adding textSize / 3 roughly centres the text on the
            // grid line.
            canvas.drawText(value == (int) value ? String.valueOf((int) value) : String.valueOf(value), plot.left - 8, y + textSize / 3, paint);
        }
        // The base slab the bars stand on.
        paint.setColor(baseColor);
        path.reset();
        // The slab is a parallelogram under the plot bottom, slanting down and to the left by
        // depth.
        path.moveTo(plot.left, plot.bottom);
        path.lineTo(plot.right, plot.bottom);
        path.lineTo(plot.right - depth, plot.bottom + depth);
        path.lineTo(plot.left - depth, plot.bottom + depth);
        path.close();
        canvas.drawPath(path, paint);
        if (!hideAxisLine) {
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }

        // The last label names the x axis, so there is one bar slot per label except that one.
        // With no labels or a single label, no bars are drawn.
        int bars = Math.max(0, chartLabels.size() - 1);
        paint.setTextAlign(Paint.Align.CENTER);
        // The bars == 0 branch avoids dividing by zero when there are no slots.
        float slot = bars == 0 ? plot.width() : plot.width() / bars;
        int series = Math.max(1, barDataList.size());
        // The bars of all series share the middle half of each slot. For example, a slot of 100 px
        // with 2 series gives bars 25 px wide.
        float barWidth = slot * 0.5f / series;
        for (int i = 0; i < bars; i++) {
            // The quarter-slot offset centres that half within the slot.
            float slotLeft = plot.left + slot * i + slot * 0.25f;
            for (int s = 0; s < barDataList.size(); s++) {
                BarData data = barDataList.get(s);
                // A series with fewer values than slots simply leaves the later slots empty.
                if (i >= data.getValues().size()) continue;
                double v = data.getValues().get(i);
                // Blue is used when the series has no colour at this index.
                int color = i < data.getColors().size() ? data.getColors().get(i) : Color.BLUE;
                // The front face is depth narrower than barWidth, so the side face fits in the
                // rest. With barWidth 25 and depth 10, the front face is 15 px wide.
                float left = slotLeft + s * barWidth, right = left + barWidth - depth;
                // Clamps the value to the axis range and maps it onto the plot height. With an
                // axis of 0 to 100 and a height of 400, the value 25 gives a top 100 px above the
                // bottom, and 150 is clamped to 100, the plot top.
                float top = (float) (plot.bottom - (Math.max(axisMin, Math.min(axisMax, v)) - axisMin) / (axisMax - axisMin) * plot.height());
                paint.setColor(color);
                canvas.drawRect(left, top, right, plot.bottom, paint);
                // The top face is the front top edge shifted up and to the right by depth.
                paint.setColor(shade(color, 1.3f));
                path.reset();
                path.moveTo(left, top);
                path.lineTo(left + depth, top - depth);
                path.lineTo(right + depth, top - depth);
                path.lineTo(right, top);
                path.close();
                canvas.drawPath(path, paint);
                // The side face joins the front right edge to the same edge shifted by depth.
                paint.setColor(shade(color, 0.7f));
                path.reset();
                path.moveTo(right, top);
                path.lineTo(right + depth, top - depth);
                path.lineTo(right + depth, plot.bottom - depth);
                path.lineTo(right, plot.bottom);
                path.close();
                canvas.drawPath(path, paint);
                paint.setColor(data.getTextColor());
                // Centred over the front and top faces, in the series' text colour. Whole doubles
                // print without a decimal part, so 42.0 becomes "42".
                canvas.drawText(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v), (left + right) / 2 + depth / 2, top - depth - 6, paint);
            }
            paint.setColor(Color.GRAY);
            // Each bar label is centred in its slot, just below the slab.
            canvas.drawText(chartLabels.get(i), plot.left + slot * i + slot / 2, plot.bottom + depth + line, paint);
        }
        if (!chartLabels.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.GRAY);
            // The x-axis label is right-aligned to the plot's right edge, below the row of bar
            // labels.
            canvas.drawText(chartLabels.get(chartLabels.size() - 1), plot.right, plot.bottom + depth + line * 1.9f, paint);
        }
    }
}
