/*
 * A RadioGroup that paints a set CssStyle's border, radii and box shadow over its children on each
 * dispatchDraw.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import cn.valbetor.tiny.frame.css.style.BoxShadow;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.frame.drawing.ViewBackgroundPainter;

public class MyRG  extends RadioGroup{
	private CssStyle renderState;

	public MyRG(Context context) {
		super(context);
	}
	
	public MyRG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Drawing after super.dispatchDraw puts the border above the children; with no style set,
		// drawing is unchanged.
		if (renderState != null) {
			BoxShadow bs = renderState.getBoxShadow();
			float[][] borderRadii = renderState.getBorderRadii();
			ViewBackgroundPainter.drawBorder(this, renderState.getBorder(), canvas, borderRadii, bs);
			// Clears any draw filter left on the canvas.
			canvas.setDrawFilter(null);
		}
	}


	public void setRenderState(CssStyle renderState) {
		this.renderState = renderState;
	}
}
