/*
 * Embeds an MPAndroidChart line chart into a TML view and redraws it from script data. The
 * constructor posts creation of the LineChart to the handler, and string setParam calls only store
 * styling options as text. Every object setParam call triggers a full rebuild. A rebuild fills
 * empty colours from ValueTextColor, turns mainValue into LineData on the calling thread, then
 * posts a runnable that applies every option, attaches a MyMakerView and sets the data. Options
 * are parsed only at draw time, so string options take effect at the next object setParam, and
 * mainValue must already have been set by a "data" call.
 */
package cn.valbetor.embed.tethefirstlinechartembed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.LinearLayout;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;

public class TETheFiresLineChart extends Embed {

    private static final String TAG = TETheFiresLineChart.class.getSimpleName();
    private LineChart mLineChart;
    /**
     * Static, so shared by every chart instance: a MarkTitle1 or MarkTitle2 setParam on one chart
     * changes marker titles on all of them, since MyMakerView reads these at refresh time.
     */
    public static String MarkTitle1 = "上标题";
    public static String MarkTitle2 = "下面值";

    /**
     * Every option is kept as a string and parsed in showChart or getLineData; a non-number there
     * throws NumberFormatException, a bad colour throws IllegalArgumentException, and any boolean
     * text other than "true" (case ignored) means false.
     */
    private String Description = "";

    private String DrawBorders = "false";

    private String DescriptionColor = "#ff0000";//描述颜色

    private String DrawGridBackground = "false";//是否绘制图背景

    private String GridBackgroundColor = "#99999999";//图颜色

    private String TouchEnabled = "true";//打开或关闭值的突出显示

    private String DragEnabled = "true";//是否启用或禁用表格的拖动

    private String ScaleEnabled = "false";//是否启用或禁用图表上的缩放 缩放和拖动

    private String BackgroundColor = "#000000";//最上层背景

    private String FormSize = "0";

    private String FormTextColor = "#ffffff";

    private String VisibleXRange = "366";//同时显示的最大x值数

    /**
     * Empty colour fields are filled from ValueTextColor by onFormat before each draw; once filled
     * they keep that value, so a later ValueTextColor change does not reach them.
     */
    private String XTextColor = "";//x轴字体颜色

    private String XTextSize = "10";//x轴字体大小

    private String XGridColor = "";//x轴网格颜色

    private String XDrawGridLines = "false";//是否绘制网格

    private String YTextColor = "";//y轴字体颜色

    private String YTextSize = "10";//y轴字体大小

    /**
     * Overwritten from the "data" object on each data call, so a default here only matters before
     * the first one.
     */
    private String isZeroStart = "true";//y轴起始位置为0

    private String YLabelCount = "6";//y轴标签数

    private String YGridColor = "";//y轴网格颜色

    private String Animation = "2500";//动画

    private String LineWidth = "1";//线宽度

    private String CircleSize = "1";//点的大小

    private String CircleColor1 = "";//线的颜色

    private String CircleColor2 = "";//点的颜色

    private String DrawValues = "false";//是否绘制值

    private String HorizontalHighlight = "true";

    private String VerticalHighlight = "true";

    private String HighLightColor = "#00ff00";

    private String ValueTextColor = "#ffffff";

    private String ValueTextSize = "8";//值大小

    private String ValueLabel = "";//标签文字

    private String RightOffset = "0";
    private String LeftOffset = "0";
    private String TopOffset = "0";
    private String BottomOffset = "0";

    private String YDrawGridLines = "true";//是否绘制y轴网格 默认true

    /**
     * V8 array handle owned by this object; released before being replaced, and each element must
     * have string "key" and "value" members.
     */
    private V8Array mainValue;

    private String markTitle;

    private Context context;

    public TETheFiresLineChart(Context context, TmlElement element) {
        super(context, element);
        this.context = context;
        // The draw runnable posted later dereferences mLineChart, so it relies on this runnable
        // having run first on the same handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 创建LineChart
                    mLineChart = new LineChart(context);
                    LinearLayout.LayoutParams linearlayout_layoutPadding = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);
                    mLineChart.setLayoutParams(linearlayout_layoutPadding);
                    addView(mLineChart);
                } catch (Exception e) {
                    Log.e("TETheFiresLineChart",e.getMessage());
                }
            }
        });
    }


    @Override
    public void setParam(String name, Object value) {
        Log.e(TAG, "Object====setParam: " + value);
        super.setParam(name, value);
        if ("data".equals(name)) {
            // For "data" the value must be a V8Object carrying isZeroStart, mainValue and
            // optionally markTitle.
            V8Object eventData = (V8Object) value;
            isZeroStart = eventData.getString("isZeroStart");
            // Frees the previous native array handle before the new one replaces it, so repeated
            // data calls don't accumulate handles.
            if (mainValue != null) {
                mainValue.release();
            }
            mainValue = eventData.getArray("mainValue");
            // Reset to "" when absent so an earlier title does not carry over; MyMakerView then
            // falls back to MarkTitle1.
            if (eventData.contains("markTitle")) {
                markTitle = eventData.getString("markTitle");
            } else {
                markTitle = "";
            }
        }
        // Runs for any object parameter name, not only "data", and each call rebuilds the whole
        // chart from current fields.
        drawTheChartByMPAndroid();
    }

    @Override
    public void setParam(String name, String value) {
        // Only stores the value verbatim; unknown names fall through the switch untouched and
        // nothing is redrawn here.
        super.setParam(name, value);
        switch (name) {
            case "Description":
                Description = value;
                break;
            case "DrawBorders":
                DrawBorders = value;
                break;
            case "DescriptionColor":
                DescriptionColor = value;
                break;
            case "DrawGridBackground":
                DrawGridBackground = value;
                break;
            case "GridBackgroundColor":
                GridBackgroundColor = value;
                break;
            case "TouchEnabled":
                TouchEnabled = value;
                break;
            case "DragEnabled":
                DragEnabled = value;
                break;
            case "ScaleEnabled":
                ScaleEnabled = value;
                break;
            case "BackgroundColor":
                BackgroundColor = value;
                break;
            case "FormSize":
                FormSize = value;
                break;
            case "FormTextColor":
                FormTextColor = value;
                break;
            case "VisibleXRange":
                VisibleXRange = value;
                break;
            case "XTextColor":
                XTextColor = value;
                break;
            case "XTextSize":
                XTextSize = value;
                break;
            case "XGridColor":
                XGridColor = value;
                break;
            case "XDrawGridLines":
                XDrawGridLines = value;
                break;
            case "YTextColor":
                YTextColor = value;
                break;
            case "YTextSize":
                YTextSize = value;
                break;
            case "YLabelCount":
                YLabelCount = value;
                break;
            case "YGridColor":
                YGridColor = value;
                break;
            case "Animation":
                Animation = value;
                break;
            case "LineWidth":
                LineWidth = value;
                break;
            case "CircleSize":
                CircleSize = value;
                break;
            case "CircleColor1":
                CircleColor1 = value;
                break;
            case "CircleColor2":
                CircleColor2 = value;
                break;
            case "DrawValues":
                DrawValues = value;
                break;
            case "HorizontalHighlight":
                HorizontalHighlight = value;
                break;
            case "VerticalHighlight":
                VerticalHighlight = value;
                break;
            case "HighLightColor":
                HighLightColor = value;
                break;
            case "ValueTextColor":
                ValueTextColor = value;
                break;
            case "ValueTextSize":
                ValueTextSize = value;
                break;
            case "ValueLabel":
                ValueLabel = value;
                break;
            case "YDrawGridLines":
                YDrawGridLines = value;
                break;
            case "RightOffset":
                RightOffset = value;
                break;
            case "LeftOffset":
                LeftOffset = value;
                break;
            case "TopOffset":
                TopOffset = value;
                break;
            case "BottomOffset":
                BottomOffset = value;
                break;
            // These write the static fields, changing marker titles for every chart instance.
            case "MarkTitle1":
                MarkTitle1 = value;
                break;
            case "MarkTitle2":
                MarkTitle2 = value;
                break;
        }
    }


    /**
     * 使用MPAndroid开源绘图
     */
    private void drawTheChartByMPAndroid() {
        // 设置格式
        onFormat();
        // Built before posting, so the data set reflects mainValue and the line and value options
        // as they are at this call, even if setParam runs again before the runnable.
        final LineData data = getLineData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh empty listener replaces any earlier one on each redraw; selection still
                // highlights points and shows the marker.
                mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry entry, int i, Highlight highlight) {
                    }

                    @Override
                    public void onNothingSelected() {

                    }
                });
                //画图
                showChart(mLineChart, data, Color.parseColor("#000000"));
            }
        });
    }


    /**
     * Replaces each empty colour with ValueTextColor; e.g. with defaults XTextColor "" becomes
     * "#ffffff". Must run before getLineData and showChart, which parse these colours.
     */
    private void onFormat() {
        if (isNull(CircleColor1)) {
            CircleColor1 = ValueTextColor;
        }
        if (isNull(CircleColor2)) {
            CircleColor2 = ValueTextColor;
        }
        if (isNull(XTextColor)) {
            XTextColor = ValueTextColor;
        }
        if (isNull(XGridColor)) {
            XGridColor = ValueTextColor;
        }
        if (isNull(YTextColor)) {
            YTextColor = ValueTextColor;
        }
        if (isNull(YGridColor)) {
            YGridColor = ValueTextColor;
        }
        if (isNull(FormTextColor)) {
            FormTextColor = ValueTextColor;
        }
    }

    /**
     * True for null or zero length only; a string of spaces counts as set and reaches
     * Color.parseColor unchanged.
     */
    private boolean isNull(String text) {
        if (text == null || text.length() == 0 || "".equals(text)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the handler and applies the stored options to the axes, chart, marker and legend,
     * hides the right Y axis, sets the data and starts the X animation.
     */
    private void showChart(final LineChart lineChart, LineData lineData, int rgb) {
        // X轴设置
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor(XTextColor));
        xAxis.setTextColor(Color.parseColor(XTextColor));
        xAxis.setTextSize(Float.parseFloat(XTextSize));
        xAxis.setGridColor(Color.parseColor(XGridColor));
        xAxis.setDrawGridLines(Boolean.parseBoolean(XDrawGridLines));
        xAxis.setTypeface(Typeface.DEFAULT);

        //获取右边的轴线
        YAxis rightAxis = lineChart.getAxisRight();
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor(YTextColor));//轴上小标题的颜色
        leftAxis.setTextSize(Float.parseFloat(YTextSize));//轴上小标题的大小
        // Uses isZeroStart from the latest "data" object.
        leftAxis.setStartAtZero(Boolean.parseBoolean(isZeroStart));//y轴起始位置为0
        // False lets the chart treat the count as a target rather than forcing exactly this many
        // labels.
        leftAxis.setLabelCount(Integer.parseInt(YLabelCount), false);
        //创建Y轴的网格线
        leftAxis.setGridColor(Color.parseColor(YGridColor));//网格线颜色
        leftAxis.setAxisLineColor(Color.parseColor(YTextColor));//轴颜色
        leftAxis.setDrawGridLines(Boolean.parseBoolean(YDrawGridLines));
        leftAxis.setTypeface(Typeface.DEFAULT);
        //隐藏右侧Y轴
        rightAxis.setDrawAxisLine(false);//是否绘制轴线
        rightAxis.setDrawGridLines(false);//不绘制网格线
        rightAxis.setDrawLabels(false);//不绘制标签

        //绘制图表的边框，chartbody
        lineChart.setDrawBorders(Boolean.parseBoolean(DrawBorders));
        //设置数据描述
        lineChart.setDescription(Description);//数据描述
        lineChart.setDescriptionColor(Color.parseColor(DescriptionColor));//描述颜色
        lineChart.setDrawGridBackground(Boolean.parseBoolean(DrawGridBackground));//是否绘制图背景
        lineChart.setGridBackgroundColor(Color.parseColor(GridBackgroundColor));//图颜色

        lineChart.setTouchEnabled(Boolean.parseBoolean(TouchEnabled));//打开或关闭值的突出显示

        lineChart.setDragEnabled(Boolean.parseBoolean(DragEnabled));//是否启用或禁用表格的拖动
        lineChart.setScaleEnabled(Boolean.parseBoolean(ScaleEnabled));//是否启用或禁用图表上的缩放 缩放和拖动

        // Argument order is left, top, right, bottom, unlike the field order.
        lineChart.setExtraOffsets(Float.parseFloat(LeftOffset), Float.parseFloat(TopOffset), Float.parseFloat(RightOffset), Float.parseFloat(BottomOffset));//设置图表偏移

        lineChart.setDrawMarkerViews(true);
        // 构造渲染视图业务对象
        MyMakerView makerView = new MyMakerView(context, getResources().getIdentifier("markview", "layout", getContext().getPackageName()), lineData.getXVals(), markTitle);
        lineChart.setMarkerView(makerView);

        lineChart.setPinchZoom(true);//设置图表缩放
        //此处主要是改变容器的背景颜色
        lineChart.setBackgroundColor(Color.parseColor(BackgroundColor));//最上层背景

        //设置图表的数据
        lineChart.setData(lineData);

        //设置图例 标签
        Legend mLegend = lineChart.getLegend();
        //设置显示类型，LINE CIRCLE SQUARE EMPTY 等等 多种方式，查看LegendForm 即可
        mLegend.setForm(Legend.LegendForm.CIRCLE);
        mLegend.setFormSize(Float.parseFloat(FormSize));
        mLegend.setTextColor(Color.parseColor(FormTextColor));
        // Shows between 1 and VisibleXRange x values at once; the default 366 caps the visible
        // window at 366 entries.
        lineChart.setVisibleXRange(1, Float.parseFloat(VisibleXRange));
        //动画
        lineChart.animateX(Integer.parseInt(Animation));
    }

    /**
     * Element i of mainValue becomes x label "key" and Entry(parsed "value", i), so x index equals
     * list position; e.g. [{key:"Mon",value:"3.5"}] yields labels ["Mon"] and Entry(3.5f, 0).
     * Values are read as strings, so numeric text is required.
     */
    private LineData getLineData() {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<Entry> yValues = new ArrayList<>();
        for (int i = 0; i < mainValue.length(); i++) {
            V8Object mainend = (V8Object) mainValue.get(i);
            String key = mainend.getString("key");
            xValues.add(key);
            String value = mainend.getString("value");
            // Each element handle is released right after its two strings are read, while the
            // array itself stays in mainValue.
            mainend.release();
            yValues.add(new Entry(Float.parseFloat(value), i));
        }

        // The "data_line" label is overwritten by ValueLabel further down.
        LineDataSet lineDataSet = new LineDataSet(yValues, "data_line");

        lineDataSet.setLineWidth(Float.parseFloat(LineWidth));//线宽度
        lineDataSet.setCircleSize(Float.parseFloat(CircleSize));//点的大小
        lineDataSet.setColor(Color.parseColor(CircleColor1));//线的颜色，最里层
        lineDataSet.setCircleColor(Color.parseColor(CircleColor2));//点的颜色，即最外层的颜色
        lineDataSet.setDrawValues(Boolean.parseBoolean(DrawValues));//数值显示在点上面 假如false就不显示
        lineDataSet.setDrawHorizontalHighlightIndicator(Boolean.parseBoolean(HorizontalHighlight));//是否绘制点的横线

        lineDataSet.setDrawVerticalHighlightIndicator(Boolean.parseBoolean(VerticalHighlight));//是否绘制点的竖线
        lineDataSet.setHighLightColor(Color.parseColor(HighLightColor));//点竖横线的颜色
        // Always on regardless of options, since the marker only appears for a highlighted entry.
        lineDataSet.setHighlightEnabled(true);


        lineDataSet.setValueTextColor(Color.parseColor(ValueTextColor));//小标题颜色
        lineDataSet.setValueTextSize(Float.parseFloat(ValueTextSize));//值的大小
        lineDataSet.setValueTypeface(android.graphics.Typeface.DEFAULT);
        lineDataSet.setVisible(true);//是否可以看到集合
        lineDataSet.setLabel(ValueLabel);//标签


        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(lineDataSet);
        // A single data set shares the x labels list, whose size matches the entry count by
        // construction.
        LineData lineData = new LineData(xValues, lineDataSets);
        return lineData;
    }
}
