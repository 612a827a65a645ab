/*
 * Horizontal scroll container for a TML element that only takes part in touch handling when its
 * content is wider than itself or the element has a "scroll" event bound. Interception records the
 * down point, and onTouchEvent measures later moves from it. On a move it reports the position to
 * the ScrollListener and hands the gesture back to the parent when the drag is mostly vertical or
 * pushes past either end, so an enclosing vertical scroller still receives vertical drags.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class NestableHorizontalScrollView extends HorizontalScrollView{
	/**
	 * Down point captured in onInterceptTouchEvent; onTouchEvent takes move deltas from it.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Optional; when set it receives layoutChild on each horizontal move.
	 */
	protected ScrollListener scrollListener;
	private boolean debugLogged = false;
	private TmlElement element;
	public NestableHorizontalScrollView(Context context,TmlElement element) {
		super(context);
		this.element = element;
	}
	
	public void setOnScrollListener(ScrollListener listener){
		this.scrollListener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not scrollable and no scroll handler: return false so children get every event and this
		// view never claims the gesture.
		if(getWidth()<computeHorizontalScrollRange()||element.isBindedEvent("scroll")){
			TinyLog.i("NestableHorizontalScrollView", "intercept");
			int type = ev.getActionMasked();
			if(getWidth()>=computeHorizontalScrollRange()&& element.isBindedEvent("scroll")){
				if(scrollListener!=null){
				}
			}
			switch(type){
			case MotionEvent.ACTION_DOWN:
				// Stored here because a child may consume the down event, in which case
				// onTouchEvent never sees it.
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				break;
			}
			return super.onInterceptTouchEvent(ev);
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		int type = ev.getActionMasked();
		TinyLog.i("NestableHorizontalScrollView", "onTouchEvent "+type);
		switch(type){
		case MotionEvent.ACTION_DOWN:
			// Down and up reach the scroller only when it can scroll or has a scroll handler;
			// otherwise false tells the framework this view does not want the gesture.
			if(getWidth()<computeHorizontalScrollRange()||element.isBindedEvent("scroll")){
				break;
			}else{
				return result;
			}
		case MotionEvent.ACTION_UP:{
			if(getWidth()<computeHorizontalScrollRange()||element.isBindedEvent("scroll")){
				break;
			}else{
				return result;
			}
		}
		case MotionEvent.ACTION_MOVE:{
			// Moves are handled only when the content is wider than the view, even if a scroll
			// handler is bound.
			if(getWidth()<computeHorizontalScrollRange()){
			}else{
				return result;
			}
			float dx = ev.getX() - touchDownX;
			float dy = ev.getY() -touchDownY;
			// mostly vertical drag: let the parent handle it
			if(Math.abs(dx) < Math.abs(dy)){
				getParent().requestDisallowInterceptTouchEvent(false);
				return result;
			}
			if(scrollListener!=null){
				// Reports width, scrollX and total range; the last two arguments are fixed at 0
				// here.
				scrollListener.layoutChild(this, this.getWidth(),this.getScrollX(),this.computeHorizontalScrollRange(),0,0);
			}
			// At the left edge a rightward drag (dx >= 0), or at the right edge a leftward one,
			// cannot scroll further, so the parent may intercept again and false is returned.
			if(getScrollX() <= 0){
				//向右滑动
				if(dx >=0){
					getParent().requestDisallowInterceptTouchEvent(false);
					return result;
				}
			}else if(getScrollX() + getWidth() >= computeHorizontalScrollRange()){
				//向左滑动
				if(dx <= 0){
					getParent().requestDisallowInterceptTouchEvent(false);
					return result;
				}
			}
			break;
		}
		}
		// Events not returned early go to the standard horizontal scroller, whose result is
		// returned.
		result = super.onTouchEvent(ev);
		TinyLog.i("NestableHorizontalScrollView", "onTouchEvent result "+result);
		return result;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(TinyConfig.DEBUG_WITH_IDE && !debugLogged){
			debugLogged = true;
		}
	}
	

}
