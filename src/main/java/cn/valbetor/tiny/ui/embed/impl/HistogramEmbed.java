/*
 * Draws a fixed three-bar chart on top of the view's children. Three colored bars stand on a red
 * baseline 30 pixels above the bottom edge, each with a text label below it; the labels, colors
 * and bar heights are hard-coded.
 */
package cn.valbetor.tiny.ui.embed.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

public class HistogramEmbed extends Embed {

	boolean loaded = false;
	
	public HistogramEmbed(Context context, TmlElement element) {
		super(context, element);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return super.onTouchEvent(e);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		Paint p1 = new Paint();
		p1.setColor(Color.BLUE);
		p1.setTextSize(30.0f);
		p1.setAntiAlias(true);
		// x and y are the measured width and height; every vertical position is an offset up from
		// the bottom edge y.
		int x = getMeasuredWidth();
		int y = getMeasuredHeight();
		
		HexColor color = element.getRenderState().getColor();
		
		String str1 = "一月,二月,三月";
		String[] aryStr1 = str1.split(",");
		
		String str2 = "#23BBDC,#3BEE0A,#E40D59";
		String[] aryStr2 = str2.split(",");
		
		// Bars are 65 pixels wide with 25-pixel gaps: r1 spans 25..90, r2 115..180, r3 205..270,
		// and their heights above the baseline are 270, 220 and 420 pixels.
		Rect r1 = new Rect();
		r1.left = 25;
		r1.right = 90;
		r1.top = y - 300;
		r1.bottom = y - 30;
		
		Rect r2 = new Rect();
		r2.left = r1.right + 25;
		r2.right = r1.right + 90;
		r2.top = y - 250;
		r2.bottom = y - 30;
		
		Rect r3 = new Rect();
		r3.left = r2.right + 25;
		r3.right = r2.right + 90;
		r3.top = y - 450;
		r3.bottom = y - 30;
		
		// One paint is reused, so each setColor must come right before its own drawRect; colors
		// are taken from the split list in bar order.
		p1.setColor(Color.parseColor(aryStr2[0]));
		canvas.drawRect(r1, p1);
		p1.setColor(Color.parseColor(aryStr2[1]));
		canvas.drawRect(r2, p1);
		p1.setColor(Color.parseColor(aryStr2[2]));
		canvas.drawRect(r3, p1);
		
		p1.setColor(Color.RED);
		canvas.drawLine(0, y - 30, x, y - 30, p1);
		
		p1.setColor(Color.BLACK);
		// Labels share the bars' left edges and sit on a baseline 2 pixels above the bottom, under
		// the red line.
		canvas.drawText(aryStr1[0], r1.left, y-2, p1);
		canvas.drawText(aryStr1[1], r2.left, y-2, p1);
		canvas.drawText(aryStr1[2], r3.left, y-2, p1);
	}
}
