/*
 * Bridges script-side parameters to one TECircleChart that the constructor adds as a child view.
 * Each setParam call maps a key onto a chart setter, then redraws or restarts the fill animation.
 * String parameters arrive one key at a time. Object parameters arrive as V8Object maps: options
 * carries styling, data carries minValue, maxValue, value and the two texts. Animation starts are
 * posted to the Handler inherited from Embed rather than run inline, and measurement repeats the
 * chart's square rule for a zero height.
 */
package cn.valbetor.embed.tecirclechartembed;

import android.content.Context;
import android.os.Handler;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Object;

public class TECircleChartEmbed extends Embed {

    TECircleChart chart;
    /**
     * Static, so it holds the handler of the most recently constructed embed.
     */
    static Handler handler2;

    public TECircleChartEmbed(Context ctx, TmlElement tml) {
        super(ctx, tml);
        handler2 = this.handler;
        chart = new TECircleChart(ctx);
        addView(chart);
    }

    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
        if (key.equals("animation")) {
            // an empty value turns the animation on
            value = value.equals("") ? "true" : value;
            // Anything other than a case-insensitive true, including "false" or "1", leaves
            // animation off.
            boolean isOpenAnimate = Boolean.parseBoolean(value);
            // On, the fill run is posted to the handler to start from a later message; off,
            // animateValue is pinned at 1 so the full arc shows at once.
            if(isOpenAnimate) {
                chart.setAnimation(Boolean.parseBoolean(value));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chart.animation();
                    }
                });
            } else {
                chart.setAnimation(false);
                chart.setAnimateValue(1);
            }
        } else if (key.equals("duration")) {
            // Numeric keys use Long.parseLong or Float.parseFloat, so a malformed number throws
            // NumberFormatException out of setParam; colors are stored as given and parsed only
            // when the chart draws.
            chart.setDuration(Long.parseLong(value));
        } else if (key.equals("circleColor")) {
            chart.setCircleColor(value);
        } else if (key.equals("arcColor")) {
            chart.setArcColor(value);
        } else if (key.equals("circleWidth")) {
            // Widths and text sizes pass through tool.getNativeSize before storage, the same
            // conversion the chart applies to its defaults.
            chart.setCircleWidth(tool.getNativeSize(Float.parseFloat(value)));
        } else if (key.equals("arcWidth")) {
            chart.setArcWidth(tool.getNativeSize(Float.parseFloat(value)));
        } else if (key.equals("minValue")) {
            chart.setMinValue(Float.parseFloat(value));
        } else if (key.equals("maxValue")) {
            chart.setMaxValue(Float.parseFloat(value));
        } else if (key.equals("value")) {
            chart.setValue(Float.parseFloat(value));
        } else if (key.equals("text")) {
            chart.setText(value);
        } else if (key.equals("textSize")) {
            chart.setTextSize(tool.getNativeSize(Float.parseFloat(value)));
        } else if (key.equals("textColor")) {
            chart.setTextColor(value);
        } else if (key.equals("textBold")) {
            chart.setTextBold(Boolean.parseBoolean(value));
        } else if (key.equals("text2")) {
            chart.setText2(value);
        } else if (key.equals("text2Size")) {
            chart.setText2Size(tool.getNativeSize(Float.parseFloat(value)));
        } else if (key.equals("text2Color")) {
            chart.setText2Color(value);
        } else if (key.equals("text2Bold")) {
            chart.setText2Bold(Boolean.parseBoolean(value));
        }

        // Every call ends in a redraw request, including calls with keys not handled above, which
        // change nothing else.
        chart.invalidate();
    }

    @Override
    public void setParam(String name, Object value) {
        super.setParam(name, value);
        // The cast precedes the name checks, so every object parameter must be a V8Object, even
        // one this class ignores.
        V8Object v8Object = (V8Object) value;
        if (name.equals("options")) {
            setOption(v8Object, chart);
            chart.invalidate();
        }

        if (name.equals("data")) {
            // New data replays the fill animation from 0 when animation is enabled; otherwise only
            // a redraw is requested to show the new value.
            setData(v8Object, chart);
            if (chart.animation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chart.animation();
                    }
                });
            } else {
                chart.invalidate();
            }
        }
    }

    public void setData(V8Object v8Object, TECircleChart chart){
        // Each field is read through tool.isParamInvaild, given the key, the object and the
        // chart's current value as a string; numeric results are parsed as floats. The order of
        // min, max and value does not matter, since the percent is computed only in onDraw.
        chart.setMinValue(Float.parseFloat(tool.isParamInvaild("minValue",v8Object,chart.getMinValue()+"")));
        chart.setMaxValue(Float.parseFloat(tool.isParamInvaild("maxValue",v8Object,chart.getMaxValue()+"")));
        chart.setValue(Float.parseFloat(tool.isParamInvaild("value",v8Object,chart.getValue()+"")));
        chart.setText(tool.isParamInvaild("text",v8Object,chart.getText()));
        chart.setText2(tool.isParamInvaild("text2",v8Object,chart.getText2()));
    }

    public void setOption(V8Object v8Object, TECircleChart chart){
        // Only keys present in the object are applied, so options may be partial, and each value
        // is read with getString before parsing. Setting animation here only stores the flag; the
        // fill starts with the next data or animation parameter.
        if (v8Object.contains("animation"))
            chart.setAnimation(Boolean.parseBoolean(v8Object.getString("animation")));
        if (v8Object.contains("duration"))
            chart.setDuration(Long.parseLong(v8Object.getString("duration")));
        if (v8Object.contains("circleColor"))
            chart.setCircleColor(v8Object.getString("circleColor"));
        if (v8Object.contains("arcColor"))
            chart.setArcColor(v8Object.getString("arcColor"));
        if (v8Object.contains("circleWidth"))
            chart.setCircleWidth(tool.getNativeSize(Float.parseFloat(v8Object.getString("circleWidth"))));
        if (v8Object.contains("arcWidth"))
            chart.setArcWidth(tool.getNativeSize(Float.parseFloat(v8Object.getString("arcWidth"))));
        if (v8Object.contains("text"))
            chart.setText(v8Object.getString("text"));
        if (v8Object.contains("textColor"))
            chart.setTextColor(v8Object.getString("textColor"));
        if (v8Object.contains("textSize"))
            chart.setTextSize(tool.getNativeSize(Float.parseFloat(v8Object.getString("textSize"))));
        if (v8Object.contains("textBold"))
            chart.setTextBold(Boolean.parseBoolean(v8Object.getString("textBold")));
        if (v8Object.contains("text2"))
            chart.setText2(v8Object.getString("text2"));
        if (v8Object.contains("text2Color"))
            chart.setText2Color(v8Object.getString("text2Color"));
        if (v8Object.contains("text2Size"))
            chart.setText2Size(tool.getNativeSize(Float.parseFloat(v8Object.getString("text2Size"))));
        if (v8Object.contains("text2Bold"))
            chart.setText2Bold(Boolean.parseBoolean(v8Object.getString("text2Bold")));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Same square rule as the chart: a measured height of 0 is replaced by the measured width.
        int width = this.getMeasuredHeight();
        int width2 = this.getMeasuredWidth();
        if (width == 0) {
            this.setMeasuredDimension(width2, width2);
        }
    }
}
