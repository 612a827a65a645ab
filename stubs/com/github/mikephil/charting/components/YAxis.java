/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.components;

/** A value axis with about labelCount labels. */
public class YAxis extends AxisBase {
    private boolean startAtZero = true;
    private int labelCount = 6;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    /** force is not kept: the count is always a hint. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
