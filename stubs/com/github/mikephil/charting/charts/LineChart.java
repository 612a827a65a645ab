/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A line chart drawn on a Canvas: axes with labels and grid, the lines with their circles, a
 * legend and a description. A tap highlights the nearest point, shows the marker and tells the
 * listener; a drag scrolls when more x values exist than the visible range.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private OnChartValueSelectedListener listener;
    private MarkerView markerView;
    private LineData data;
    private Highlight highlight;
    private String description = "Description";
    private int descriptionColor = Color.BLACK, gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean drawBorders, drawGridBackground = true, touchEnabled = true, dragEnabled = true, drawMarkerViews = true;
    private boolean scaleEnabled = true, pinchZoom;
    private float offLeft, offTop, offRight, offBottom;
    private float visibleMin = 1, visibleMax = Float.MAX_VALUE;
    private float phaseX = 1f, scrollOffset;
    private final RectF content = new RectF();

    public LineChart(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                highlightAt(e.getX());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!dragEnabled) return false;
                scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + dx));
                invalidate();
                return true;
            }
        });
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }
    public Highlight getHighlight() { return highlight; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setDescription(String desc) { description = desc; }
    public void setDescriptionColor(int color) { descriptionColor = color; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    /** Zoom gestures are not drawn by this stand-in; the flags are kept. */
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    /**
     * Only stored: unlike MPAndroidChart, where pinch zoom and scaling resize the chart, this stub
     * has no zoom gesture, so this flag and scaleEnabled change nothing.
     */
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setDrawMarkerViews(boolean enabled) { drawMarkerViews = enabled; }
    public void setMarkerView(MarkerView v) { markerView = v; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offLeft = left; offTop = top; offRight = right; offBottom = bottom;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        scrollOffset = 0;
        invalidate();
    }

    /** At least min and at most max x values are shown at once. */
    public void setVisibleXRange(float min, float max) {
        visibleMin = min;
        visibleMax = max;
        invalidate();
    }

    /** Draws the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private int xCount() {
        return data == null ? 0 : data.getXVals().size();
    }

    private float spacing() {
        int visible = (int) Math.max(visibleMin, Math.min(visibleMax, xCount()));
        return visible <= 1 ? content.width() : content.width() / (visible - 1);
    }

    private float maxScroll() {
        return Math.max(0, spacing() * (xCount() - 1) - content.width());
    }

    private float xPos(int index) {
        return content.left + index * spacing() - scrollOffset;
    }

    private float yMin() {
        float min = data.getYMin();
        return axisLeft.isStartAtZeroEnabled() ? Math.min(0, min) : min;
    }

    private float yMax() {
        float max = data.getYMax();
        return max <= yMin() ? yMin() + 1 : max;
    }

    private float yPos(float value) {
        return content.bottom - (value - yMin()) / (yMax() - yMin()) * content.height();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single taps and drags are handled; MPAndroidChart's double-tap zoom and pinch zoom
        // have no counterpart here.
        return touchEnabled && gestures.onTouchEvent(event);
    }

    /** Sets the plot area inside the labels, legend and offsets; returns the legend's height. */
    private float calcContent() {
        float legendHeight = legend.getFormSize() > 0 ? dp(legend.getFormSize()) + dp(6) : 0;
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float yLabelWidth = axisLeft.isDrawLabelsEnabled() ? paint.measureText("0000.0") : 0;
        paint.setTextSize(dp(xAxis.getTextSize()));
        float xLabelHeight = paint.getFontSpacing();
        content.set(dp(offLeft) + yLabelWidth + dp(4), dp(offTop) + dp(10),
                getWidth() - dp(offRight) - dp(10), getHeight() - dp(offBottom) - xLabelHeight - legendHeight - dp(4));
        return legendHeight;
    }

    private void highlightAt(float x) {
        if (data == null || xCount() == 0) return;
        calcContent();
        // Picks the first data set, in order, with an entry at the tapped x index and ignores the
        // tap's y; MPAndroidChart picks the set whose value lies closest to the touch.
        int index = Math.round((x - content.left + scrollOffset) / spacing());
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            for (Entry e : sets.get(s).getEntries()) {
                if (e.getXIndex() == index && sets.get(s).isHighlightEnabled()) {
                    highlight = new Highlight(index, s);
                    invalidate();
                    if (listener != null) listener.onValueSelected(e, s, highlight);
                    return;
                }
            }
        }
        highlight = null;
        invalidate();
        if (listener != null) listener.onNothingSelected();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float legendHeight = calcContent();
        if (content.width() <= 0 || content.height() <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        if (data != null && xCount() > 0) {
            drawYAxis(canvas);
            drawXAxis(canvas);
            drawLines(canvas);
            drawHighlight(canvas);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        if (description != null && description.length() > 0) {
            paint.setColor(descriptionColor);
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(offRight) - dp(10), getHeight() - dp(offBottom) - dp(4), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (data != null && legendHeight > 0) drawLegend(canvas, getHeight() - dp(offBottom) - dp(4));
    }

    private void drawYAxis(Canvas canvas) {
        int count = axisLeft.getLabelCount();
        paint.setTextSize(dp(axisLeft.getTextSize()));
        paint.setTypeface(axisLeft.getTypeface());
        for (int i = 0; i < count; i++) {
            float value = yMin() + (yMax() - yMin()) * i / (count - 1);
            float y = yPos(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.format("%.1f", value), content.left - dp(4), y + paint.getTextSize() / 3, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        // The right axis draws only its line here; MPAndroidChart also draws right-axis labels and
        // grid lines when that axis is enabled, as it is by default.
        if (axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTypeface(xAxis.getTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        List<String> labels = data.getXVals();
        float labelWidth = 1;
        for (String l : labels) labelWidth = Math.max(labelWidth, paint.measureText(l));
        int step = Math.max(1, (int) Math.ceil((labelWidth + dp(4)) / spacing()));
        canvas.save();
        canvas.clipRect(content.left - labelWidth / 2, 0, content.right + labelWidth / 2, getHeight());
        for (int i = 0; i < labels.size(); i += step) {
            float x = xPos(i);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(labels.get(i), x, bottom ? content.bottom + paint.getFontSpacing() : content.top - dp(2), paint);
            }
        }
        canvas.restore();
        paint.setTextAlign(Paint.Align.LEFT);
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
    }

    private void drawLines(Canvas canvas) {
        canvas.save();
        canvas.clipRect(content.left - dp(4), content.top - dp(4), content.right + dp(4), content.bottom + dp(4));
        int last = (int) Math.floor((xCount() - 1) * phaseX);
        for (LineDataSet set : data.getDataSets()) {
            if (!set.isVisible()) continue;
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                if (e.getXIndex() > last) break;
                float x = xPos(e.getXIndex()), y = yPos(e.getVal());
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTypeface(set.getValueTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getEntries()) {
                if (e.getXIndex() > last) break;
                float x = xPos(e.getXIndex()), y = yPos(e.getVal());
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleSize()), paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(String.valueOf(e.getVal()), x, y - dp(set.getCircleSize()) - dp(2), paint);
                }
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        canvas.restore();
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null) return;
        LineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        for (Entry e : set.getEntries()) {
            if (e.getXIndex() != highlight.getXIndex()) continue;
            float x = xPos(e.getXIndex()), y = yPos(e.getVal());
            paint.setColor(set.getHighLightColor());
            if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(content.left, y, content.right, y, paint);
            if (drawMarkerViews && markerView != null) {
                markerView.refreshContent(e, highlight);
                markerView.draw(canvas, x, y);
            }
        }
    }

    private void drawLegend(Canvas canvas, float baseline) {
        float size = dp(legend.getFormSize());
        float x = content.left;
        paint.setTextSize(dp(9));
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            float cy = baseline - size / 2;
            if (legend.getForm() == Legend.LegendForm.CIRCLE) canvas.drawCircle(x + size / 2, cy, size / 2, paint);
            else if (legend.getForm() == Legend.LegendForm.LINE) canvas.drawLine(x, cy, x + size, cy, paint);
            else canvas.drawRect(x, cy - size / 2, x + size, cy + size / 2, paint);
            x += size + dp(4);
            if (set.getLabel() != null) {
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), x, baseline, paint);
                x += paint.measureText(set.getLabel()) + dp(8);
            }
        }
    }
}
