package com.valbetor.embed.barchart3d.chart;

import java.util.List;

/** One bar series: a value and a colour per label, and the colour of the value text. */
public class BarData {
    private final String key;
    private final List<Double> values;
    private final List<Integer> colors;
    private final int textColor;

    public BarData(String key, List<Double> values, List<Integer> colors, int textColor) {
        this.key = key;
        this.values = values;
        this.colors = colors;
        this.textColor = textColor;
    }

    public String getKey() {
        return key;
    }

    public List<Double> getValues() {
        return values;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getTextColor() {
        return textColor;
    }
}
