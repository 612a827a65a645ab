/* Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting, not served): only the members the
 * project calls, written from those callers. */
package com.github.mikephil.charting.highlight;

/** The highlighted point: its x index and data set. */
public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
