/*
 * Draws a pie chart whose slices are child TEPieChart views, with a centre disc and two text lines
 * painted on top. A "data" object supplies the values, and getPieAngleArr turns them into
 * percentage and cumulative angle arrays. One slice view is then built per index with the current
 * label settings, which come from "options" or from single string params. Slices copy those
 * settings when built, so options must arrive before data to affect the labels. Slices share a
 * static progress value in TEPieChart that is either set to 1 or animated from 0 to 1.
 */
package cn.valbetor.embed.tepiechartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * 支持带引导线的饼状图,引导线的值可设置
 */
public class TEPieWithLabelChartEmbed extends Embed {
	//是否显示中间文字、文字内容、背景色、半径
	boolean showCenter = true;
	String  centerTitle = "";
	String  centerSummary = "";
	String centerColor = "#ffffff";
	/**
	 * Zero by default, so the centre disc has no visible size until centerRadius is given; given
	 * values are scaled by the tool size helpers.
	 */
	float centerRadius = 0;
    //文字标题的颜色
	String centerTitleColor = "#000000";
	//这个扇形占圆的百分比组成的数组
	float [] piePercentArr;
	//存放每个扇形的开始角度和结束角度
	float [] pieAngleArr;

	//中间文字标题的文字大小
	float centerTitleSize = tool.getNativeSize(13);
	//数值文字大小
	float valueTextSize = tool.getNativeSize(13);
	//数值文字颜色
	String valueTextColor = "#000000";
	//每个扇形上的百分比标识
	boolean showPercent = true;
	//扇形动画
	boolean animation = false;
	//中心点XY
	float centerX,centerY;
	//动画时长
	long duration =2000;
	//外层文字标签
	boolean showTitle = true;
	//是否显示数值
	boolean showValue = true;
	public TEPieWithLabelChartEmbed(Context context,TmlElement element)
	{
		super(context, element);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		// A zero measured height makes the view square, for example a width of 600 gives 600 by
		// 600.
		if (height == 0) {
			setMeasuredDimension(width, width);
		}

	}
	public void setOption(V8Object options) {
		//对是否显示中间文字、文字内容、背景色、半径设置
		showCenter = Boolean.parseBoolean(tool.isParamInvaild("showCenter",options,String.valueOf(showCenter)));
		centerTitle = tool.isParamInvaild("centerTitle",options,centerTitle);
		centerColor = tool.isParamInvaild("centerColor",options,centerColor);
		centerTitleSize = tool.getNativeSizeParam("centerTitleSize",options,centerTitleSize);
		centerTitleColor= tool.isParamInvaild("centerTitleColor",options,centerTitleColor);
		centerRadius = tool.getNativeSizeParam("centerRadius",options,centerRadius);
		centerSummary = tool.isParamInvaild("centerSummary",options,centerSummary);
		animation = Boolean.parseBoolean(tool.isParamInvaild("animation",options,String.valueOf(animation)));
		valueTextSize = tool.getNativeSizeParam("valueTextSize",options,valueTextSize);
		valueTextColor = tool.isParamInvaild("valueTextColor",options,valueTextColor);
		showPercent = Boolean.parseBoolean(tool.isParamInvaild("showPercent",options,String.valueOf(showPercent)));
		showTitle = Boolean.parseBoolean(tool.isParamInvaild("showTitle",options,"true"));
		showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue",options,"false"));

	}
	//设置每个扇形的开始角度和结束角度
	public void getPieAngleArr(V8Array valueArray) {
		// Example: values 1, 1 and 2 sum to 4, giving percents 0.25, 0.25 and 0.5 and angles 0,
		// 90, 180 and 360. pieAngleArr has one more entry than there are values, so slice i spans
		// entries i and i+1. Each value is parsed from its string form, so a non-numeric entry
		// throws NumberFormatException.
		float pieTotalValue = 0;
		pieAngleArr = new float [valueArray.length() + 1];
		pieAngleArr[0] = 0;
		piePercentArr = new float [valueArray.length()];
		for(int i = 0; i < valueArray.length(); i++){
			pieTotalValue += Float.parseFloat(valueArray.get(i).toString());
		}
		for(int i = 0; i < valueArray.length(); i++){
			// A zero total gives every slice 0 percent and every angle 0 instead of dividing by
			// zero.
			piePercentArr[i] = pieTotalValue == 0 ? 0 : Float.parseFloat(valueArray.get(i).toString())/pieTotalValue ;
			pieAngleArr[i+1] = piePercentArr[i] * 360 + pieAngleArr[i];
		}
	}
	public void animation() {
		// Progress runs from 0 to 1 over duration milliseconds (2000 by default), easing out. Each
		// frame is stored in the static TEPieChart.currentValue, which every slice instance
		// shares.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		valueAnimator.setInterpolator(new DecelerateInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				TEPieChart.currentValue = (Float) animation.getAnimatedValue();
			}
		});
		valueAnimator.setDuration(duration).start();
	}

	/**
	 * Updates one setting from a string, scaling sizes with tool.getNativeSize and parsing
	 * booleans. Nothing is rebuilt here, so label settings reach the slices only when the next
	 * "data" is applied, while centre settings show at the next draw.
	 */
	@Override
	public void setParam(String key, String value) {
		super.setParam(key, value);
		if (key.equals("showCenter")){
		    showCenter=Boolean.parseBoolean(value);}
		else if(key.equals("centerTitle")){
			centerTitle=value;
		}else if(key.equals("centerColor")){
			 centerColor =value;
		}else if(key.equals("centerRadius")){
			 centerRadius =tool.getNativeSize(Float.parseFloat(value));
		}else if(key.equals("centerSummary")){
			 centerSummary=value;
		}else if(key.equals("centerTitleSize")){
			centerTitleSize=tool.getNativeSize(Float.parseFloat(value));
		}else if(key.equals("centerTitleColor")){
			centerTitleColor=value;
		}else if(key.equals("centerRadius")) {
			centerRadius = tool.getNativeSize(Float.parseFloat(value));
		}else if(key.equals("valueTextSize")) {
			 valueTextSize = tool.getNativeSize(Float.parseFloat(value));
		}else if(key.equals("valueTextColor")) {
			 valueTextColor = value;
		}else if(key.equals("showPercent")) {
			 showPercent = Boolean.parseBoolean(value);
		}else if(key.equals("animation")) {
			 animation = Boolean.parseBoolean(value);
		}else if(key.equals("showTitle")) {
			 showTitle = Boolean.parseBoolean(value);
		}else if(key.equals("showValue")) {
			 showValue = Boolean.parseBoolean(value);
		}
	}

	@Override
	public void setParam(String key, Object value) {
		super.setParam(key, value);

		if (key.equals("options")) {
			V8Object v8Object = (V8Object) value;
			setOption(v8Object);
		}
        else if (key.equals("data")) {
			V8Object v8Object = (V8Object) value;
			V8Array nameArray = v8Object.getArray("nameArray");
			V8Array valueArray = v8Object.getArray("valueArray");
		    // Angles and percentages are computed from every value before the loop reads them.
		    // removeAllViews then drops the slices from earlier data, so repeated data replaces
		    // the chart.
		    getPieAngleArr(valueArray);
			removeAllViews();
			V8Array colorArray = v8Object.getArray("colorArray");
			//取name、value、color三者中最少的数量
			int startLoop = nameArray.length() - valueArray.length()<0?nameArray.length():valueArray.length();
			startLoop = startLoop - colorArray.length()<0?startLoop:colorArray.length();
			for (int i = 0; i < startLoop; i++) {
				String color = colorArray.get(i).toString();
				String name = nameArray.get(i).toString();
				float startAngle = pieAngleArr[i];
				float sweepAngle = pieAngleArr[i + 1]-pieAngleArr[i];
				String value11 = valueArray.get(i).toString();
				// Rounds to one decimal place: 0.33333 gives round(333.33) = 333, which becomes
				// 33.3%.
				String percent = Math.round(1000 * piePercentArr[i])/10f+"%";
				TEPieChart mPieChart =new TEPieChart(getContext(), false, color, startAngle,sweepAngle, percent, name,showTitle,showValue,showPercent,value11,valueTextSize,valueTextColor);;
             addView(mPieChart);
				}
				// The V8 array handles are released once the slices hold plain strings and floats.
				nameArray.release();
				valueArray.release();
				colorArray.release();
				if (animation) {
					animation();
				}else {
					// Without animation the shared progress is set straight to 1.
					TEPieChart.currentValue = 1;

				}
			}
		}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Uses integer division of the measured size, so a width of 301 gives centerX 150.
		centerY = getMeasuredHeight()/2;
		centerX = getMeasuredWidth()/2;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the centre disc and text paint over the middle of the
		// slices.
		super.dispatchDraw(canvas);

		if(showCenter){
			Paint bgPaint = new Paint();
			bgPaint.setAntiAlias(true);
			// Color.parseColor throws IllegalArgumentException for an unrecognised colour string.
			bgPaint.setColor(Color.parseColor(centerColor));
			bgPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(centerX,centerY,centerRadius,bgPaint);
			//设置中间文字标题的画笔
			bgPaint.setColor(Color.parseColor(centerTitleColor));
			bgPaint.setTextSize(centerTitleSize);
			Rect rect = getTextRect(centerTitle,bgPaint);
			bgPaint.setTextSize(centerTitleSize);
			Rect rect3 = getTextRect(centerSummary,bgPaint);
			// Both lines use the title size and colour. Their baselines sit a third of the
			// combined height above and below the centre, so two 30 pixel lines get baselines 20
			// pixels either side. Each line is centred horizontally by half its bounds width.
			float  totalHeight=rect.height()+rect3.height();
			bgPaint.setTextSize(centerTitleSize);
			canvas.drawText(centerTitle, 0, centerTitle.length(),
					centerX - rect.width()/2, centerY-totalHeight/3, bgPaint);
			//绘制中间摘要文字
			bgPaint.setTextSize(centerTitleSize);
			canvas.drawText(centerSummary, 0, centerSummary.length(),
					centerX - rect3.width()/2, centerY+totalHeight/3, bgPaint);
		}
	}
	/**
	 * Returns the bounding box of the whole string at the paint's current text size; dispatchDraw
	 * uses its width for centring and its height for spacing.
	 */
	public Rect getTextRect(String str,Paint mPaint){
		Rect bounds = new Rect();
		mPaint.getTextBounds(str, 0, str.length(), bounds);
		return bounds;
	}

}
