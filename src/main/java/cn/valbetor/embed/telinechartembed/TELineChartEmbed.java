/*
 * Draws one or more smoothed line series as a chart view, configured from V8 script objects.
 * setParam with "data" builds one line record per series through init, which collects x labels, y
 * strings and a running maximum; getCoordinateY then turns that maximum into the y-axis labels.
 * "options" and the string parameters set the display flags. dispatchDraw recomputes the layout
 * from the measured size on every pass, moves the origin to the bottom-left of the plot, and
 * scales every point by xyCunrrentValue, which is 1 or is animated from 0 to 1. onTouchEvent moves
 * a selected index along xLocation, the label centres recorded while drawing, and drawDuoy shows a
 * detail box for it.
 */
package cn.valbetor.embed.telinechartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TELineChartEmbed extends Embed {
	
	/**
	 * Dashes and gaps of 2 native units, used for dashed guides and dashed series; pe1 has a
	 * zero-length gap, so it strokes as a solid line.
	 */
	PathEffect pe = new DashPathEffect(new float[] { tool.getNativeSize(2), tool.getNativeSize(2) }, 2);
	PathEffect pe1 = new DashPathEffect(new float[] { tool.getNativeSize(2), tool.getNativeSize(0) }, 0);
	
	boolean animation = false;
	boolean isColorFill = false;
	/**
	 * Holds the x-axis labels. init replaces it whenever a series has at least as many points as
	 * its length, and each new data set resets it to one slot.
	 */
	private String[] maxLengthX = new String[1];
	private boolean showX = true;
	private boolean showY = true;
	/**
	 * Number of fraction digits for the y-axis labels, used by formatDouble and by the padding in
	 * getCoordinateY; it only takes effect when data is parsed.
	 */
	int format = 1;
	float valueTextSize = 13;
	boolean showValue = true; // 是否显示折线点的值
	/**
	 * max is reset to 0 for each data set and spans all of its series, so it never goes below 0.
	 */
	float max = 0f; // 最大值
	float min = 0f; // 最小值
	long duration = 2000;
	boolean isSolid = true;
	boolean showXguides = false;
	boolean showYguides = false;
	private String guideStyle = "0";  // 网格虚实 0虚线 1实线
	String unit = "单位"; // 折线图的单位
	boolean showUnit = true; // 是否显示单位
	float space = 0f; // 上下左右的基准间隔（构成四边形顶点的到宽高的距离）
	List<line> lineList = new ArrayList<>();
	boolean isDraw = false;
	/**
	 * Longest y-axis label, measured to reserve the left margin for the labels.
	 */
	String longest = "";
	/**
	 * Factor from 0 to 1 applied to every point's y when drawing; it stays 0 until data arrives.
	 */
	float xyCunrrentValue = 0f;
	/**
	 * Default labels, used only until data is parsed; coordinateX is pointed at maxLengthX on
	 * every draw.
	 */
	String[] coordinateX = { "2001", "2002", "2003", "2004", "2005", "2006", "2007" };
	String[] coordinateY = { "2", "4", "6", "8", "10" };
	private List<String> xList = new ArrayList<>();  // 横坐标的所有值
	private List<String> yList = new ArrayList<>();  // 所有纵坐标的值
	/**
	 * X centre of each drawn label in translated canvas coordinates, rebuilt on every draw.
	 * Centres are appended once per label for each series, and touch handling searches this list.
	 */
	private List<Float> xLocation = new ArrayList<>();
	private String axisColor = "#5a5a5a";  // 坐标轴的颜色
	private String sideTextColor = "#5a5a5a";	// 竖坐标的字体颜色
	/**
	 * Index of the selected point in xLocation and xList; -1 until a touch first selects one, and
	 * no shown code sets it back to -1.
	 */
	private int lastPosition = -1;
	private float lastX = 0;			// 上次点击的位置
	private boolean isShowDetail = false;	// 是否按住后显示悬浮框
	Paint paint = new Paint();
	float width, height; // 画布宽高
	float centerX, centerY; // 画布中心
	Rect longestRect;
	private float lengthX; // 横轴长短
	private float lengthY; // 纵轴长短
	/**
	 * Slot width: label i is centred at eachXLength * (i + 0.5). eachYLength is negative because
	 * lengthY is.
	 */
	float eachXLength; // 每个横轴之间的间隔
	float eachYLength; // 每个竖轴之间的间隔
	/**
	 * X of the last accepted touch event; juli is the latest drag delta, and a non-zero value at
	 * ACTION_UP means the finger dragged.
	 */
	private float xPrevious;
	/**
	 * Dragging is tracked only when ACTION_DOWN lands within 200 px of the selected centre.
	 */
	private boolean startMove;
	private float juli;
	
	public TELineChartEmbed(Context context, TmlElement tmlParent) {
		super(context, tmlParent);
		paint.setAntiAlias(true);
	}
	
	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setShowUnit(boolean showUnit) {
		this.showUnit = showUnit;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setAnimation(boolean animation) {
		this.animation = animation;
	}
	
	/**
	 * Drawing order: guides and labels, then the shaded area, then the axes and unit, the curve,
	 * the dots and the values. Later items are painted over earlier ones.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		centerX = width / 2f;
		centerY = height / 2f;
		space = width / 15f;
		coordinateX = new String[maxLengthX.length];
		// coordinateX becomes the same array as maxLengthX, so the x labels always follow the
		// latest parsed data.
		coordinateX = maxLengthX;

		// A separate paint at a fixed size measures the margins, so the layout does not depend on
		// the state left on the shared paint.
		Paint p = new Paint();
		p.setTextSize(tool.getNativeSize(13));
		longestRect = getTextRect(longest, p);
		Rect unitRect2=getTextRect(unit, p);
		// Example: width 1500 gives space 100; a longest label 60 wide and 30 high gives lengthX =
		// 1500 - 100 - 60 - 15 = 1325.
		lengthX = width - space - longestRect.width() 
				- longestRect.height() / 2;
		// Negative, because y grows upward from the translated origin. Example: height 900, space
		// 100 and a unit 30 high give lengthY = -670, so eachYLength is -134 for five labels.
		lengthY = - height + space
				+ (showUnit ? unitRect2.height() :0)
				+ space;
		eachXLength = lengthX / coordinateX.length;
		eachYLength = lengthY /coordinateY.length;
		xLocation.clear();
		if (isDraw) {
			// Moves the origin to the left margin and to space above the bottom edge; onTouchEvent
			// subtracts the same left offset from touch x.
			canvas.translate(longestRect.width() +longestRect.height(), height - space);
			// Axes and labels are redrawn for every series, but the guides are drawn only while l
			// is 0.
			for (int l=0;l<lineList.size();l++){
				line line1=lineList.get(l);
				float startX, startY = 0;
				int i;
				for (i = 0; i < coordinateX.length; i++) {
					if (showXguides && l == 0) {
						paint.setColor(Color.parseColor(axisColor));
						// The alpha is set after setColor, because setColor replaces the whole
						// ARGB value including alpha.
						paint.setAlpha(75);
						paint.setStrokeWidth(tool.getNativeSize(1));
						paint.setStyle(Paint.Style.STROKE);
						if (guideStyle.equals("0")){
							paint.setPathEffect(pe);
						} else {
							paint.setPathEffect(pe1);
						}
						Path dash=new Path();
						dash.moveTo(eachXLength *(i+1) - eachXLength/2, 0);
						dash.lineTo(eachXLength *(i+1) - eachXLength/2, lengthY);
						canvas.drawPath(dash,paint);
						// Restores the fill style and drops the dash, so the label text drawn next
						// is neither stroked nor dashed.
						paint.setStyle(Paint.Style.FILL);
						paint.setPathEffect(null);
					}
					paint.setColor(Color.parseColor(sideTextColor));
					paint.setTextSize(tool.getNativeSize(13));
					Rect r = getTextRect("" + coordinateX[i], paint);
					startX=eachXLength / 2 + i * eachXLength;
					// If drawing a label fails, the error is logged and that label's centre is not
					// added to xLocation.
					try {
						canvas.drawText(coordinateX[i],
								startX - r.width() / 2,
								r.height() *3/2 , paint);
						xLocation.add(startX);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (i = 0; i < coordinateY.length; i++) {
					if (showYguides && l == 0) {
						paint.setColor(Color.parseColor(axisColor));
						paint.setAlpha(75);
						paint.setStrokeWidth(tool.getNativeSize(1));
						paint.setStyle(Paint.Style.STROKE);
						if (guideStyle.equals("0")){
							paint.setPathEffect(pe);
						} else {
							paint.setPathEffect(pe1);
						}
						Path dash=new Path();
						dash.moveTo(0, eachYLength *(i+1));
						dash.lineTo(lengthX, eachYLength *(i+1));
						canvas.drawPath(dash,paint);
						paint.setPathEffect(null);
						paint.setStyle(Paint.Style.FILL);
					}
					paint.setColor(Color.parseColor(sideTextColor));
					paint.setTextSize(tool.getNativeSize(13));
					Rect r = getTextRect("" + coordinateY[i], paint);
					// startY accumulates, so label i sits at (i + 1) * eachYLength, and "0" is
					// drawn once at the axis.
					startY+=eachYLength;
					canvas.drawText("" + coordinateY[i],
							 -(r.width()+r.height()/2),
							( r.height() / 2) + startY, paint);
					if (i == 0) {
						canvas.drawText("0", -(r.width()+r.height()/2),
								(r.height() / 2) , paint);
					}
				}
				
				// The path is filled only when isColorFill is set; otherwise the empty path paints
				// nothing.
				Path shadowPath=new Path();
				Paint shadowPaint=new Paint();
				shadowPaint.setColor(Color.parseColor(line1.lineColor));
				shadowPaint.setAlpha(75);
				shadowPaint.setStyle(Paint.Style.FILL);
				// Pixel y of each point is refilled on every draw without the animation factor,
				// which is applied only when drawing.
				line1.coordinateList.clear();
				for (i = 0; i < line1.dataY.length; i++) {
					float coor = getCoordinate(
							tool.str2Float(line1.dataY[i]),
							lengthX - eachXLength, lengthY);
					line1.coordinateList.add(coor);
					if(isColorFill){
						shadowPath=getShadowPath(i,shadowPath,line1);
					}
				}
				// The shading is drawn before the axes and the curve, so those stay on top of it.
				canvas.drawPath(shadowPath,shadowPaint);
				
				paint.setAlpha(255);
				paint.setStrokeWidth(tool.getNativeSize(2));
				paint.setColor(Color.parseColor(axisColor));
				if (showX){
					canvas.drawLine(0, 0, lengthX, 0, paint);
				}
				if (showUnit) {
					Rect unitRect=getTextRect(unit, paint);
					// The unit text is centred over the y axis above the plot, and the y axis is
					// shortened by the unit's height to make room for it.
					canvas.drawText(unit, 0, unit.length(),
							- unitRect.width() / 2,
							lengthY - unitRect.height()*3/2, paint);
					if (showY) {
						canvas.drawLine(0, 0, 0, lengthY - unitRect.height(), paint);
					}
				} else if (showY) {
					canvas.drawLine(0, 0, 0, lengthY, paint);
				}
				
				paint.setStrokeWidth(tool.getNativeSize(line1.lineWidth));
				paint.setColor(Color.parseColor(line1.lineColor));
				paint.setStyle(Paint.Style.STROKE);
				paint.setAlpha(255);
				Path dash=new Path();
				for (i = 0; i < line1.dataY.length; i++) {
					if (i > 0) {
						// Once the dash is set for a dashed series it stays on for the whole path;
						// it is cleared after the path is drawn.
						if(!line1.isSolid){
							paint.setPathEffect(pe);
						}
						float x1=eachXLength * i - eachXLength/2;
						float y1=line1.coordinateList.get(i - 1) *xyCunrrentValue;
						float x2=eachXLength *(i+1) - eachXLength/2;
						float y2=line1.coordinateList.get(i)*xyCunrrentValue;
						// Both control points sit at the middle x, offset by half the rise times
						// cubicIntensity. Example: with y1 -100, y2 -300 and intensity 1, the
						// offset is -100, so the controls fall at -100 and -300, giving flat ends.
						// Intensity 0 gives a straight segment.
						float controlOffset = (y2-y1)/2f*line1.cubicIntensity;
						// Each segment starts its own subpath with moveTo; the segments meet only
						// because they share end points.
						dash.moveTo(x1, y1);
						dash.cubicTo((x1+x2)/2, (y1+y2)/2- controlOffset,
								(x1+x2)/2, (y1+y2)/2+ controlOffset, x2, y2);
					}
				}
				canvas.drawPath(dash,paint);
				
				paint.setStyle(Paint.Style.FILL);
				paint.setPathEffect(null);
				// A point is a circle in circleColor with a white circle of half its radius inside
				// it. The value text is centred one text height above the point.
				for (i = 0; i < line1.dataY.length; i++) {
					paint.setColor(Color.parseColor(line1.circleColor));
					canvas.drawCircle(eachXLength * i + eachXLength / 2,
							line1.coordinateList.get(i) * xyCunrrentValue,
							line1.circleSize, paint);
					paint.setColor(Color.parseColor("#ffffff"));
					canvas.drawCircle(eachXLength * i + eachXLength / 2,
							line1.coordinateList.get(i) * xyCunrrentValue,
							line1.circleSize / 2, paint);
					paint.setTextSize(tool.getNativeSize(valueTextSize));
					Rect textR=getTextRect(""+line1.dataY[i], paint);
					if (showValue) {
						paint.setColor(Color.parseColor(line1.lineColor));
						canvas.drawText(""+line1.dataY[i], 0,
								(""+line1.dataY[i]).length(),
								eachXLength * i + eachXLength / 2
										- textR.width() / 2,
								line1.coordinateList.get(i) * xyCunrrentValue
										- textR.height(), paint);
					}
				}
			}
		}
		// Checking against xList keeps the index valid for the lists drawDuoy reads.
		if (isShowDetail&&lastPosition!=-1&&lastPosition<xList.size()){
			drawDuoy(canvas);
		}
	}
	
	/**
	 * Draws a vertical line at lastX from the plot top to the axis, plus a 160 by 130 px box
	 * around lengthY / 2. The box sits to the right of the line, or to its left for the last two
	 * indexes, so it stays inside the view. xList and yList hold the most recently parsed series
	 * only, because init clears them.
	 */
	private void drawDuoy(Canvas canvas) {
		paint.setColor(Color.parseColor(sideTextColor));
		paint.setStrokeWidth(tool.getNativeSize(1));
		canvas.drawLine(lastX , lengthY,
				 lastX , 0, paint);
		paint.setColor(Color.parseColor("#797b78"));
		paint.setAlpha(200);
		if (lastPosition<xList.size()-2){
			RectF oval3 = new RectF(lastX + 20 , lengthY/2-50,
					 lastX + 180 ,  lengthY / 2 + 80 );// 设置个新的长方形
			canvas.drawRoundRect(oval3, 10, 10, paint);// 第二个参数是x半径，第三个参数是y半径
			paint.setAlpha(255);
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setTextSize(tool.getNativeSize(13));
			canvas.drawText(xList.get(lastPosition),
					lastX + 40, lengthY / 2 , paint);
			canvas.drawText(yList.get(lastPosition) + unit,
					lastX + 40, lengthY / 2 + 50 , paint);
		} else {
			RectF oval3 = new RectF(lastX  -180 ,  lengthY/2-50,
					lastX  -20 ,  lengthY / 2 + 80 );// 设置个新的长方形
			canvas.drawRoundRect(oval3, 10, 10, paint);
			paint.setAlpha(255);
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setTextSize(tool.getNativeSize(13));
			canvas.drawText(xList.get(lastPosition),
					lastX  -160,  lengthY / 2 , paint);
			canvas.drawText(yList.get(lastPosition) + unit,
					lastX  -160,  lengthY / 2 + 50 , paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Converts the touch x into plot coordinates by using the same left offset that
		// dispatchDraw translates by.
		int x = (int) (event.getX() - (longestRect == null ? 0 : longestRect.width() + longestRect.height()));
		int pos;
		boolean consumed;
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				xPrevious=x;
				startMove=false;
				// Only the first press selects a point: the first centre within one slot width
				// wins. Example: with centres about 95 and 284 and a slot of 189, a touch at 200
				// picks index 0.
				if (lastPosition==-1){
					for (int i=0;i<xLocation.size();i++){
						pos=i;
						float locationX = xLocation.get(pos);
						if(Math.abs(x-locationX)<=eachXLength){
							lastX=locationX;
							lastPosition=i;
							break;
						}
					}
				}
				// no point selected yet (e.g. nothing drawn or touch far from every point)
				if (lastPosition != -1) {
					float xValue=xLocation.get(lastPosition);
					if (Math.abs(xValue-x)<200){
						startMove=true;
					}
				}
				consumed=true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startMove){
					juli =  x - xPrevious;
					// The drag is clamped between the first and last centres. A rejected step
					// leaves xPrevious unchanged, so the next delta is measured from the last
					// accepted position.
					if (lastX+juli <= xLocation.get(xLocation.size()-1)&&lastX+juli >= xLocation.get(0)) {
						lastX += juli;
						// The index moves to a neighbour once lastX passes the midpoint between
						// the current centre and that neighbour, at most one step per event.
						if (juli < 0) {
							if (lastPosition > 0){
								float conX = xLocation.get(lastPosition);  //当前点
								float leftX = xLocation.get(lastPosition - 1);  // 左一点
								float centerX = leftX + (conX-leftX) / 2;  // 两点中间的位置
								if (lastX < centerX) {
									lastPosition--;
								}
							}
						} else {
							if (lastPosition < xList.size() - 1) {
								float conX = xLocation.get(lastPosition);  //当前点
								float rightX = xLocation.get(lastPosition + 1);  //右一点
								float centerX = conX + (rightX - conX) / 2;  // 两点中间的位置
								if (lastX > centerX) {
									lastPosition++;
								}
							}
						}
						this.invalidate();
						xPrevious = x;
					}
				}
				consumed=true;
				break;
			case MotionEvent.ACTION_UP:
				for (int i=0;i<xLocation.size();i++){
					pos=i;
					float locationX = xLocation.get(pos);
					// After a drag, lastX snaps back to the selected centre; a tap instead selects
					// the first centre within one slot width.
					if (juli!=0){
						lastX=xLocation.get(lastPosition);
					} else if(Math.abs(x-locationX)<=eachXLength){
						lastX=locationX;
						lastPosition=i;
						break;
					}
				}
				this.invalidate();
				juli=0;
				consumed=true;
				break;
			default:
				consumed= super.onTouchEvent(event);
				break;
		}
		return consumed;
	}
	
	/**
	 * For i > 0, adds a region under the curve segment from point i - 1 to point i. It runs up
	 * from the axis at x1, follows the same cubic as the curve, and comes back down to the axis at
	 * x2. Filling closes each subpath.
	 */
	public Path getShadowPath(int i,Path shadowPath,line line1){
		if(i>0){
			float x1=eachXLength * i - eachXLength/2;
			float y1=line1.coordinateList.get(i - 1) *xyCunrrentValue;
			float x2=eachXLength *(i+1) - eachXLength/2;
			float y2=line1.coordinateList.get(i)*xyCunrrentValue;
			float controlOffset = (y2-y1)/2f*line1.cubicIntensity;
			shadowPath.moveTo(x1, 0);
			shadowPath.lineTo(x1,y1);
			shadowPath.cubicTo((x1+x2)/2, (y1+y2)/2- controlOffset,
					(x1+x2)/2, (y1+y2)/2+ controlOffset, x2, y2);
			shadowPath.lineTo(x2, 0);
		}
		return shadowPath;
	}
	
	/**
	 * Linear scale in which 0 maps to the axis and the top label maps to lengthY. Example: top
	 * label 540, lengthY -670 and y 270 give -335. Values above the top label land above the plot.
	 */
	public float getCoordinate(float y, float lengthX, float lengthY) {
		float result = lengthY
				/ (Float.parseFloat(coordinateY[coordinateY.length - 1]) - 0)
				* (y - 0);
		return result;
	}
	
	/**
	 * Animates the factor from 0 to 1 with a decelerating curve over duration ms. Each frame
	 * invalidates the view, so the points rise from the axis.
	 */
	public void XYanimation() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				xyCunrrentValue = (float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.setDuration(duration).start();
	}
	
	/**
	 * Bounds of the text at p's current settings; their height serves as the text height
	 * throughout the layout.
	 */
	public Rect getTextRect(String text, Paint p) {
		Rect r = new Rect();
		p.getTextBounds(text, 0, text.length(), r);
		return r;
	}
	
	/**
	 * Reads one series' style, falling back to the current values. animation, unit and showUnit
	 * are chart-wide, so the last series that sets them wins. isSolid falls back to the chart's
	 * isSolid field, and circleSize is converted through getNativeSize here. Without a "data" key
	 * the series keeps its default dataY.
	 */
	public void init(V8Object obj,line line1) {
		line1.lineName = tool.isParamInvaild("lineName", obj, line1.lineName);
		line1.lineColor = tool.isParamInvaild("lineColor", obj,
				line1.lineColor);
		line1.lineWidth = Float.parseFloat(tool.isParamInvaild("lineWidth", obj,
				String.valueOf(line1.lineWidth)));
		line1.circleColor = tool.isParamInvaild("circleColor", obj,
				line1.circleColor);
		animation = Boolean.parseBoolean(tool.isParamInvaild("animation", obj,
				String.valueOf(animation)));
		line1.circleSize = tool.getNativeSize(Float.parseFloat(tool.isParamInvaild(
				"circleSize", obj, String.valueOf(line1.circleSize))));
		unit = tool.isParamInvaild("unit", obj, unit);
		line1.isSolid = Boolean.parseBoolean(tool.isParamInvaild("isSolid", obj,
				String.valueOf(isSolid)));
		showUnit = Boolean.parseBoolean(tool.isParamInvaild("showUnit", obj,
				String.valueOf(showUnit)));
		line1.cubicIntensity=Float.parseFloat(tool.isParamInvaild(
				"cubicIntensity", obj, String.valueOf(line1.cubicIntensity)));

		if (obj.contains("data")) {
			longest="";
			V8Array data = obj.getArray("data");
			line1.dataY = new String[data.length()];
			boolean resized = false;
			// The labels come from the longest series, with ties going to the later one. Example:
			// series of 5, 7 and 7 points take the labels from the third.
			if (data.length() >= maxLengthX.length) {
				maxLengthX = new String[data.length()];
				resized = true;
			}
			xList.clear();
			yList.clear();
			for (int i = 0; i < data.length(); i++) {
				V8Object tempObj = (V8Object) data.get(i);
				String xValue = tool.isParamInvaild("xValue", tempObj, "0");
				String yValue = tool.isParamInvaild("yValue", tempObj, "0");
				xList.add(xValue);
				yList.add(yValue);
				line1.dataY[i] = yValue;
				if (resized) {
					maxLengthX[i] = xValue;
				}
				// max carries over between series in one data set, while min restarts at each
				// series' first point.
				if (max < tool.str2Float(line1.dataY[i])) {
					max = tool.str2Float(line1.dataY[i]);
				}
				if (i == 0) {
					min = tool.str2Float(line1.dataY[0]);
				} else if (min > tool.str2Float(line1.dataY[i])) {
					min = tool.str2Float(line1.dataY[i]);
				}
			}
			// Runs after every series with the running max, so the final axis covers all of the
			// series.
			getCoordinateY(max,min);
		}
	}
	
	/**
	 * Rounds up to format fraction digits, without grouping. Locale.ROOT keeps '.' as the
	 * separator, which Float.parseFloat and the split in getCoordinateY rely on.
	 */
	public String formatDouble(float d) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
		nf.setMaximumFractionDigits(format);
		nf.setRoundingMode(RoundingMode.UP);
		nf.setGroupingUsed(false);
		return nf.format(d);
	}
	
	/**
	 * The label count is floor(log10(max)) + 2, or 2 when max is below 1. The step starts at
	 * 10^(degree-3) and grows by 5 * 10^(degree-4) until step * count exceeds max. Example: max
	 * 534 gives 4 labels and step 10, growing to 135, so the labels are 135, 270, 405 and 540. A
	 * max of 0 gives log10 = -Infinity and so 2 labels of 0.1 and 0.2.
	 */
	public void getCoordinateY(float max, float min) {
		int degree = (int) Math.floor(Math.log10(max));
		if (degree < 0) {
			degree = 2;
		} else {
			degree += 2;
		}
		float Grad = (float) Math.pow(10, degree - 3);
		float De = (float) Math.pow(10, degree - 4);
		while (Grad * degree <= max) {
			Grad += De * 5;
		}
		float[] values = new float[degree];
		int j;
		for (j = 0; j < degree; j++) {
			if ((j + 1) * Grad % 1 != 0) {
				values[j] = (j + 1) * Grad;
			} else {
				values[j] = (j + 1) * Grad;
			}
		}
		String b;
		int i;
		for (i = 0; i < values.length; i++) {
			// The round trip through formatDouble rounds each label up to format digits.
			values[i] = Float.parseFloat(formatDouble(values[i]));
		}
		coordinateY = tool.formatCount(values);
		// Pads each label to format fraction digits; example: with format 1, "135" becomes
		// "135.0".
		for (i = 0; i < coordinateY.length; i++) {
			String[] split = coordinateY[i].split("\\.");
			if (split.length == 1) {
				b = "";
				for (j = 0; j < format; j++) {
					if (j == 0) {
						b += ".0";
					} else {
						b += "0";
					}
				}
				coordinateY[i] = coordinateY[i] + b;
			} else if (split[1].length() < format) {
				b = "";
				for (j = 0; j < format - split[1].length(); j++) {
					b += "0";
				}
				coordinateY[i] = coordinateY[i] + b;
			}
		}
		for (i = 0; i < values.length; i++) {
			if (longest.length() < coordinateY[i].length()) {
				longest = coordinateY[i];
			}
		}
	}

	/**
	 * String attributes mapped onto the display flags. duration, valueTextSize and format throw
	 * NumberFormatException on non-numeric text.
	 */
	@Override
	public void setParam(String key, String value) {
		super.setParam(key, value);
		if ("animation".equals(key)) {
			animation = Boolean.parseBoolean(value);
		} else if ("showXguides".equals(key)) {
			showXguides = Boolean.parseBoolean(value);
		} else if ("showYguides".equals(key)) {
			showYguides = Boolean.parseBoolean(value);
		} else if ("duration".equals(key)) {
			duration = Long.parseLong(value);
		} else if ("isColorFill".equals(key)) {
			isColorFill = Boolean.parseBoolean(value);
		} else if ("showValue".equals(key)) {
			showValue = Boolean.parseBoolean(value);
		} else if ("unit".equals(key)) {
			unit = value;
		} else if ("showUnit".equals(key)) {
			showUnit = Boolean.parseBoolean(value);
		} else if ("valueTextSize".equals(key)) {
			valueTextSize = Float.parseFloat(value);
		} else if ("showX".equals(key)) {
			showX = Boolean.parseBoolean(value);
		} else if ("showY".equals(key)) {
			showY = Boolean.parseBoolean(value);
		}else if (key.equals("axisColor")) {
			axisColor = value;
		} else if (key.equals("sideTextColor")) {
			sideTextColor = value;
		} else if (key.equals("guideStyle")) {
			guideStyle = value;
		} else if ("format".equals(key)) {
			format = Integer.parseInt(value);
		} else if ("isShowDetail".equals(key)) {
			isShowDetail = Boolean.parseBoolean(value);
		}
	}

	/**
	 * "data" is an array of series objects and replaces all earlier series, the labels and
	 * max/min. Because init reads animation and format, options given beforehand apply to it. The
	 * animation is posted through handler rather than started inside this call.
	 */
	@Override
	public void setParam(String key, Object value) {
		super.setParam(key, value);
		if (key.equals("data")) {
			maxLengthX=new String[1];
			lineList=new ArrayList<>();
			V8Array data = (V8Array) value;
			max = 0;
			min = 0;
			V8Object obj;
			for (int i=0;i<data.length();i++){
				obj=(V8Object) data.get(i);
				line line1=new line();
				init(obj, line1);
				lineList.add(line1);
			}
			isDraw=true;
			if (animation) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						XYanimation();
					}
				});
			} else {
				xyCunrrentValue = 1;
			}
		}
		if (key.equals("options")) {
			V8Object options = (V8Object) value;
			setOption(options);
		}
	}
	
	public void setData(V8Object data) {
	}
	
	/**
	 * duration is read only when animation is on after its update, and unit only when showUnit is
	 * on. The last six keys are read with getString.
	 */
	public void setOption(V8Object obj) {
		setAnimation(Boolean.parseBoolean(tool.isParamInvaild("animation",
				obj, String.valueOf(animation))));
		if (animation) {
			setDuration(Long.parseLong(tool.isParamInvaild("duration", obj,
					String.valueOf(duration))));
		}
		setShowUnit(Boolean.parseBoolean(tool.isParamInvaild("showUnit", obj,
				String.valueOf(showUnit))));
		if (showUnit) {
			setUnit(tool.isParamInvaild("unit", obj, unit));
		}
		setShowValue(Boolean.parseBoolean(tool.isParamInvaild("showValue", obj,
				String.valueOf(showValue))));
		// 浅阴影
		isColorFill = Boolean.parseBoolean(tool.isParamInvaild("isColorFill",
				obj, String.valueOf(isColorFill)));
		showXguides = Boolean.parseBoolean(tool.isParamInvaild("showXguides",
				obj, String.valueOf(showXguides)));
		showYguides = Boolean.parseBoolean(tool.isParamInvaild("showYguides",
				obj, String.valueOf(showYguides)));
		valueTextSize = Float.parseFloat(tool.isParamInvaild("valueTextSize",
				obj, String.valueOf(valueTextSize)));
		format = Integer.parseInt(tool.isParamInvaild("format", obj,
				String.valueOf(format)));
		axisColor = obj.contains("axisColor") ? obj.getString("axisColor"):axisColor;
		sideTextColor = obj.contains("sideTextColor") ? obj.getString("sideTextColor"):sideTextColor;
		showX = obj.contains("showX") ? Boolean.parseBoolean(obj.getString("showX")):showX;
		showY = obj.contains("showY") ? Boolean.parseBoolean(obj.getString("showY")):showY;
		guideStyle = obj.contains("guideStyle") ? obj.getString("guideStyle"):guideStyle;
		isShowDetail = obj.contains("isShowDetail") ? Boolean.parseBoolean(obj.getString("isShowDetail")):isShowDetail;
	}
	
	/**
	 * Per-series record. Drawing reads its lineColor, lineWidth, circleColor, circleSize,
	 * cubicIntensity, isSolid, dataY and coordinateList.
	 */
	class line{
		// 背景
		float width;
		float height;
		String bgColor = "#ffffff";
		
		float centerX;
		float centerY;
		
		// 字体
		String valueTextColor = "#000000"; // 折线点的值的字体颜色
		String fillColor = "#ff00ff";
		
		// 坐标轴
		float eachXLength;
		float eachYLength;
		
		// 线
		String lineName = "line1";
		String lineColor = "#ff0000";
		float lineWidth = 2;
		boolean isShowCircle = false;
		
		// 点
		float circleSize = 2;
		String circleColor = "#ff0000";
		
		String xAxisPosition = "bottom";
		
		/**
		 * 0 draws straight segments; larger values flatten the segment ends.
		 */
		float cubicIntensity=0;
		/**
		 * Pixel y of each point without the animation factor, rebuilt on every draw.
		 */
		List<Float> coordinateList=new ArrayList<>();
		boolean isDraw=false;
		float xyCunrrentValue=0f;
		
		float[] coordinateX = { 2001, 2002, 2003, 2004, 2005, 2006, 2007 };
		/**
		 * Sample values kept when the series object has no "data" key; otherwise replaced by the
		 * yValue strings.
		 */
		String[] dataY = { "100", "223", "534", "410", "333", "90", "498" };
		float[] coordinateY = { 2f, 4f, 6f, 8f, 10f };
		public boolean isSolid = true;// 默认为实线,false为虚线
	}
}
