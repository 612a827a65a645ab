/*
 * Embeds a 3D bar chart, fed by script-side objects, inside a host element. The constructor posts
 * the view building to the handler: a relative layout holding the chart, which is full screen
 * width and 30% of screen height, plus a small caption. The "options" key sets the axis range,
 * text sizes and colours and hides axis decorations. The "data" key builds the label, colour and
 * value lists and renders the chart. Since data uses valueX and valueTextColor, options must come
 * first.
 */
package com.valbetor.embed.barchart3d;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.valbetor.embed.barchart3d.chart.BarChart3DView;
import com.valbetor.embed.barchart3d.chart.BarData;

import java.util.LinkedList;
import java.util.List;

public class TERectangleChart extends Embed{

    private String valueX="";
	private List<String> chartLabels=new LinkedList<>();
    private List<Integer> colorList=new LinkedList<>();
    private List<Double> dataList=new LinkedList<>();
    private List<BarData> barDataList=new LinkedList<>();

    private String valueTextColor="#eff8ff";

	private BarChart3DView barChart3DView;
    private TextView textView;

    public TERectangleChart(final Context context, final TmlElement impl) {
		super(context, impl);

		// The views are built only when this runnable runs, so barChart3DView and textView stay
		// null until then, and setParam dereferences both.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params0.gravity = Gravity.BOTTOM|Gravity.RIGHT;

				DisplayMetrics dm = getResources().getDisplayMetrics();
				int scrWidth = dm.widthPixels;
				// For example, a screen 1920 px tall gives a chart 576 px high.
				int scrHeight = (int) (dm.heightPixels * 0.3);

				RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(scrWidth,scrHeight);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                RelativeLayout relativeLayout = new RelativeLayout(context);
				barChart3DView=new BarChart3DView(context);
				relativeLayout.addView(barChart3DView ,layoutParams);

                textView=new TextView(context);
				textView.setText("支取利率");
				textView.setTextColor(Color.parseColor("#999999"));
				textView.setTextSize(10);
                RelativeLayout.LayoutParams layoutParams1 =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.leftMargin=60;
                layoutParams1.topMargin=20;
                relativeLayout.addView(textView,layoutParams1);

				addView(relativeLayout);

			}
		});

	}

    @Override
    public void setParam(String key,Object value){
        super.setParam(key,value);
        if ("options".equals(key) && value instanceof V8Object){

            // Every option is read as a string and parsed below, so a non-numeric axis or size
            // value throws NumberFormatException.
            String axisMax=((V8Object)value).getString("axisMax");
            String axisMin=((V8Object)value).getString("axisMin");
            String axisStep=((V8Object)value).getString("axisStep");
            String valueTextSize=((V8Object)value).getString("valueTextSize");
            valueTextColor=((V8Object)value).getString("valueTextColor");
            String baseColor=((V8Object)value).getString("baseColor");
            valueX=((V8Object)value).getString("valueX");
            String valueY=((V8Object)value).getString("valueY");
            int bm=Integer.parseInt(axisMax);
            int bu=Integer.parseInt(axisMin);
            int bus=Integer.parseInt(axisStep);
            barChart3DView.setAxisMax(bm);
            barChart3DView.setAxisMin(bu);
            // This passes the number of steps, not the step size: max 100, min 0 and step 20 give
            // 5. Integer division truncates, so a step of 30 gives 3.
            barChart3DView.setAxisStep((bm-bu)/bus);
            // Chart text is drawn at twice the option size, while the caption uses it unchanged,
            // e.g. 12 becomes 24.
            barChart3DView.setTextSize(Float.parseFloat(valueTextSize) * 2);
            barChart3DView.setBaseColor(baseColor);

            textView.setTextSize(Float.parseFloat(valueTextSize));
            textView.setText(valueY);
            textView.setTextColor(Color.parseColor(valueTextColor));

            barChart3DView.setShowRoundBorder(false);
            barChart3DView.setHideAxisLine(true);
            barChart3DView.setHideTickMarks(true);
            barChart3DView.setHideBacLines(true);

        }else if ("data".equals(key) && value instanceof V8Object){

            // Entries are read by index, and each must carry label, color and value strings that
            // Color.parseColor and Double.parseDouble accept.
            V8Array data=(V8Array)value;
            chartLabels.clear();
            colorList.clear();
            dataList.clear();
            for (int i=0;i<data.length();i++){
                V8Object object=data.getObject(i);

                String label=object.getString("label");
                String color=object.getString("color");
                String vs=object.getString("value");

                chartLabels.add(label);
                colorList.add(Color.parseColor(color));
                dataList.add(Double.parseDouble(vs));
            }
            // 在标签末尾追加 X 轴名称
            chartLabels.add(valueX);

            // Labels end up one longer than values, e.g. three bars give four labels.
            barChart3DView.setChartLabels(chartLabels);
            barDataList.clear();
            // All bars form one unnamed series, coloured per bar, with value text in
            // valueTextColor.
            barDataList.add(new BarData("",dataList,colorList, Color.parseColor(valueTextColor)));
            barChart3DView.setBarDataList(barDataList);
            barChart3DView.chartRender();
        }

    }




}
