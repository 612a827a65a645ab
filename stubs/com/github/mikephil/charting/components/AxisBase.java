/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** Colours, text and switches shared by both axes. */
public class AxisBase {
    int axisLineColor = Color.GRAY, textColor = Color.BLACK, gridColor = Color.LTGRAY;
    float textSize = 10f;
    boolean drawGridLines = true, drawAxisLine = true, drawLabels = true;
    Typeface typeface = Typeface.DEFAULT;

    public void setAxisLineColor(int color) { axisLineColor = color; }
    public void setTextColor(int color) { textColor = color; }
    /**
     * Keeps the size exactly as given, while MPAndroidChart clamps it to the range 6 to 24 and
     * converts it from dp to pixels.
     */
    public void setTextSize(float size) { textSize = size; }
    public void setGridColor(int color) { gridColor = color; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public int getAxisLineColor() { return axisLineColor; }
    public int getTextColor() { return textColor; }
    public int getGridColor() { return gridColor; }
    public float getTextSize() { return textSize; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public Typeface getTypeface() { return typeface; }
}
