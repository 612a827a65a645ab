/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** The legend: one form and label per line. */
public class Legend {
    public enum LegendForm {SQUARE, CIRCLE, LINE}

    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private int textColor = Color.BLACK;

    public void setForm(LegendForm form) { this.form = form; }
    public void setFormSize(float size) { formSize = size; }
    public void setTextColor(int color) { textColor = color; }

    public LegendForm getForm() { return form; }
    public float getFormSize() { return formSize; }
    public int getTextColor() { return textColor; }
}
