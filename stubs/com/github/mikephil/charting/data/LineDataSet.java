/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.List;

/** The entries of one line and how it is drawn. */
public class LineDataSet {
    final List<Entry> entries;
    String label;
    float lineWidth = 1f, circleSize = 4f, valueTextSize = 8f;
    int color = Color.rgb(140, 234, 255), circleColor = Color.rgb(140, 234, 255), highLightColor = Color.rgb(255, 187, 115), valueTextColor = Color.BLACK;
    boolean drawValues = true, drawHorizontalHighlight = true, drawVerticalHighlight = true, highlightEnabled = true, visible = true;
    Typeface valueTypeface = Typeface.DEFAULT;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() { return entries; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    /**
     * Keeps the width exactly as given, while the library clamps it to the range 0.2 to 10 and
     * converts it from dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
    /**
     * Keeps the size as given, while the library converts it from dp to pixels; the same holds for
     * the value text size.
     */
    public void setCircleSize(float size) { circleSize = size; }
    /**
     * Holds a single colour, while the library keeps a list of colours and this call resets that
     * list to just this one.
     */
    public void setColor(int color) { this.color = color; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlight = enabled; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { drawVerticalHighlight = enabled; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void setValueTypeface(Typeface typeface) { valueTypeface = typeface; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public float getLineWidth() { return lineWidth; }
    public float getCircleSize() { return circleSize; }
    public int getColor() { return color; }
    public int getCircleColor() { return circleColor; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public boolean isHorizontalHighlightIndicatorEnabled() { return drawHorizontalHighlight; }
    public boolean isVerticalHighlightIndicatorEnabled() { return drawVerticalHighlight; }
    public int getHighLightColor() { return highLightColor; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public int getValueTextColor() { return valueTextColor; }
    public float getValueTextSize() { return valueTextSize; }
    public Typeface getValueTypeface() { return valueTypeface; }
    public boolean isVisible() { return visible; }
}
