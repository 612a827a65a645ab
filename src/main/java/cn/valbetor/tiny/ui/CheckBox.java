/*
 * A Box that shows its element's "value" attribute as a checkbox: "1" draws a tick over the normal
 * content, and any other value draws nothing extra. A touch-down toggles the attribute between "1"
 * and "0" and reports the new number through onChange. focus and blur force it to "1" and "0".
 * Both drawing and touch read the attribute, so the tick follows whichever path changed it last.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class CheckBox extends Box {

	Context appContext;
    public CheckBox(Context context, TmlElement element) {
    	super(context, element);
        this.appContext = context;
        // With Appium support on, a non-empty id is exposed as the content description.
        if(TinyConfig.Support_Appium){
            String id = element.getAttribute("id");
            if(id!=null && !id.equals("")){
                setContentDescription(id);
            }
        }
    	handler.post(new Runnable() {
    		@Override
    		public void run() {
    		}
    	});
    }

	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The tick is drawn after the children, so it sits on top of the background and border.
		super.dispatchDraw(canvas);
		
		String v = element.getAttribute("value");
		if("1".equals(v)){
			TextPaint paint = new TextPaint();
			paint.setAntiAlias(true);
			// Stroke width is 2 scaled by TinyContext.ratio; half of it is used below to join the
			// two strokes.
			float line = 2f*TinyContext.ratio;
			paint.setStrokeWidth(line );		//设置线宽  
			paint.setStyle(Paint.Style.FILL);
			RenderState rs = element.getRenderState();
			paint.setColor(rs.getColor().getRGB());
			Border border = rs.getBorder();
			float r,b,l;
			r=b=l=0;
			// Without a border the insets stay 0 and the tick reaches the view's edges.
			if(border!=null){
				l = border.insets.getLeft();
				b = border.insets.getBottom();
				r = border.insets.getRight();
			}
			
			int h = this.getMeasuredHeight();
			int w = this.getMeasuredWidth();
			
			int x,y;
			// Both x and y take the smaller side, so the tick fits a square at the top left. For a
			// 40×30 view, x = y = 30.
			if(h>w){
				x =y =w;				
			}else{
				x =y =h;
			}
			
			// Short stroke from the left inset at half height down to 40% across at the bottom
			// inset. With x = 30 that is (l, 15) to (12, 30 − b).
			canvas.drawLine(l, x *0.5f, x* 0.4f, y-b, paint);			
			
			// Long stroke starts half a line width left of the first stroke's end so the joint
			// overlaps, and rises to (x − r, 0.2y), that is (30 − r, 6) for x = 30.
			canvas.drawLine(x* 0.4f - line/2f,y-b, x - r, y *0.2f, paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
    	// Toggles only on the down. A value other than "1", including a missing one, becomes "1".
    	if(event.getAction() == MotionEvent.ACTION_DOWN){
    		
    		String v = element.getAttribute("value");
    		if("1".equals(v)){
    			element.setAttribute("value", "0");
    			element.onChange(0);
    			element.onblur();
    		}else{
    			element.setAttribute("value", "1");
    			element.onChange(1);
    			element.onfocus();
    		}
    	}
    	return super.onTouchEvent(event);
    }

	@Override
	public void focus() {
		// The value is set without checking the current one, so onChange fires even when nothing
		// changed.
		super.focus();
		element.setAttribute("value", "1");
		element.onChange(1);
	}

	@Override
	public void blur() {
		super.blur();
		element.setAttribute("value", "0");
		element.onChange(0);
	}
}
