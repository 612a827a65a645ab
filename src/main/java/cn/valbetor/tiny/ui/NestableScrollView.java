/*
 * Vertical scroll container with a rubber-band over-scroll effect and nesting support for an outer
 * container of the same type. On down it stops a found outer container from intercepting; moves
 * past the top or bottom edge become overScrollHeight and scrollOffset, which dispatchDraw applies
 * as a canvas shift. On up the shift is animated back to zero, a touch end goes to the element's
 * script through V8, and a 20 ms polling loop reports the position while it keeps changing. The
 * ScrollListener receives a trailing code: -99 from interception, -98 from polling, or the drag
 * distance during moves.
 */
package cn.valbetor.tiny.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.AndroidUtils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

public class NestableScrollView extends ScrollView{

	private float touchStartX;
	private float touchStartY;
	/**
	 * Nearest ancestor of the same type, looked up in onMeasure; null when there is none.
	 */
	private NestableScrollView parentScrollView;
	private boolean parentFound = false;
	
	/**
	 * Cap on the over-scroll shift in px, replaced by half the height on each size change.
	 */
	private int maxOverScroll = 700;
	private float dragDistance = 0;
	/**
	 * Y where the over-scroll drag began; -1 means not started, and up resets it.
	 */
	private float dragStartY = -1;
	/**
	 * Drag scaled so a pull of the full view height gives maxOverScroll: height 800, max 400, drag
	 * 200 gives 100. Only the upper bound is capped, so an upward pull at the bottom gives a
	 * negative value.
	 */
	private int overScrollHeight = 0;
	private boolean overScrolling  = false;
	/**
	 * Canvas shift read by dispatchDraw; set from overScrollHeight while dragging, by the reset
	 * animation, or by setOverScroll.
	 */
	private int scrollOffset =0;
	/**
	 * Last scroll Y sent by the polling handler.
	 */
	private float lastScrollY;
 	protected ScrollListener scrollListener;
 	private float touchStartRawY;
 	// keeps reporting the scroll position every 20 ms until it stops changing
 	private Handler scrollHandler = new Handler(){
 		public void handleMessage(Message msg) {
 			super.handleMessage(msg);
 			switch (msg.what){
 			case 0:
 				// A tick that finds the position unchanged, or no listener, does not reschedule,
 				// which ends the loop.
 				if(lastScrollY!=getScrollY()&&scrollListener!=null){
 					lastScrollY = getScrollY();
 					scrollListener.layoutChild(NestableScrollView.this,  getHeight(),getScrollY(), computeVerticalScrollRange(),getOverScrollHeight(),-98);
 					scrollHandler.sendEmptyMessageDelayed(0, 20);
 				}
 				break;
 			}
 		};
 	};
	private boolean debugLogged = false;
	private TmlElement element;

	public NestableScrollView(Context context,TmlElement element) {
		super(context);
		this.element = element;
	}
	
	public void setOnScrollListener(ScrollListener listener){
		this.scrollListener = listener;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A 900 px tall view allows at most 450 px of shift.
		maxOverScroll = h/2;
	}
	
	private int getOverScrollHeight(){
		// Negated for listeners, so a 100 px downward pull is reported as -100.
		return 0-overScrollHeight;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Engages only when content is at least as tall as the view or a scroll handler is bound;
		// otherwise it never intercepts.
		if(getHeight()<=computeVerticalScrollRange()||element.isBindedEvent("scroll")){
			if(getHeight()<=computeVerticalScrollRange()&&element.isBindedEvent("scroll")){
				if(scrollListener!=null){
					scrollListener.layoutChild(this, this.getHeight(),this.getScrollY(),this.computeVerticalScrollRange(),getOverScrollHeight(),-99);
				}
			}
			int type = ev.getActionMasked();
			switch(type){
				case MotionEvent.ACTION_DOWN:{
					// Stops the outer scroll view from intercepting while this one may scroll; up
					// allows it again.
					if(parentScrollView!=null)
						setParentScrollAble(false);
					touchStartX =ev.getX();
					touchStartY = ev.getY();
					// Screen-relative start point; onTouchEvent reports the raw-Y drag from here
					// to the listener.
					touchStartRawY = ev.getRawY();
					break;
				}
			}
			// Scroll handler bound and content no taller than the view: the interception pass
			// itself resets drag state, ends over-scroll and sends the touch end on up, and runs
			// the bottom over-scroll on moves.
			if(getHeight()>=computeVerticalScrollRange()&&element.isBindedEvent("scroll")){
				switch(type){
					case MotionEvent.ACTION_UP:{
						if(parentScrollView!=null)
							setParentScrollAble(true);
						//重置返回位置
						dragDistance = 0 ;
						dragStartY = -1;
						if(overScrolling){
							resetOverScroll();
							overScrolling = false;
						}
						// Touch end goes to script with coordinates divided by TinyContext.ratio;
						// the V8Object is released right after the call because J2V8 objects hold
						// native handles that must be freed explicitly.
						V8 v8 = element.getContext().getCurDocument().getV8();
						if(v8!=null&&!v8.isReleased()){
							V8Object object = new V8Object(v8);
							object.add("locationX", ev.getX()/TinyContext.ratio);
							object.add("locationY", ev.getY()/TinyContext.ratio);
							element.onTouchesEnd(object);
							object.release();
						}
						break;
					}
					case MotionEvent.ACTION_MOVE:{
						if(getHeight() >= computeVerticalScrollRange()&&!element.isBindedEvent("scroll")){
							//只有父容器能滚动
							getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
		
						float dx = ev.getX() - touchStartX;
						float dy = ev.getY() -touchStartY;
						if(scrollListener!=null){
							scrollListener.layoutChild(this, this.getHeight(),this.getScrollY(),this.computeVerticalScrollRange(),getOverScrollHeight(),(int)dy);
						}
						// Only at the bottom edge with an upward drag; dragDistance is negative
						// there, so the content shifts up.
						if(getScrollY() > 0 && getScrollY() + getHeight() >= computeVerticalScrollRange() && dy < 0){
							if(dragStartY == -1){
								dragStartY = ev.getY();
							}
							if(!overScrolling){
								overScrolling = true;
							}
							dragDistance = ev.getY() - dragStartY;
							overScrollHeight = (int) ((dragDistance/getHeight()) *maxOverScroll);
							if(overScrollHeight > maxOverScroll){
								overScrollHeight = maxOverScroll;
							}
							scrollOffset = overScrollHeight;
							invalidate();
						}
						break;
					}
				}
			}else{
				switch(type){
					case MotionEvent.ACTION_UP:{
						if(parentScrollView!=null)
							setParentScrollAble(true);
						break;
					}
				}
			}
			// The standard interception decision is returned for every event that got this far.
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	};
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// scrollEnabled set to "false" consumes every touch without scrolling.
		if(element.getAttribute("scrollEnabled")!=null&&element.getAttribute("scrollEnabled").equals("false")){
			return true;
		}
		int type = ev.getActionMasked();
		switch(type){
		case MotionEvent.ACTION_DOWN:
			if(getHeight()<computeVerticalScrollRange()||element.isBindedEvent("scroll")){
				break;
			}else{
				return result;
			}
		case MotionEvent.ACTION_UP:{
			dragDistance = 0 ;
			dragStartY = -1;
			overScrollHeight = 0 ;
			if(overScrolling){
				resetOverScroll();
				overScrolling = false;
			}
			overScrollHeight = 0 ;
			// Starts polling so the listener keeps receiving positions while the content settles.
			if(scrollListener!=null)
				scrollHandler.sendEmptyMessage(0);
			V8 v8 =null;
			if(element!=null&&element.getContext()!=null&&element.getContext().getCurDocument()!=null)
				v8 = element.getContext().getCurDocument().getV8();
			if(v8!=null&&!v8.isReleased()){
				V8Object object = new V8Object(v8);
				object.add("locationX", ev.getX()/TinyContext.ratio);
				object.add("locationY", ev.getY()/TinyContext.ratio);
				element.onTouchesEnd(object);
				object.release();
				
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			if(getHeight() >= computeVerticalScrollRange()&&!element.isBindedEvent("scroll")){
				//只有父容器能滚动
				getParent().requestDisallowInterceptTouchEvent(false);
				return result;
			}

			float dx = ev.getX() - touchStartX;
			float dy = ev.getY() -touchStartY;
			// Listener gets the raw-Y distance from the down point: a finger moving from 300 to
			// 360 on screen reports 60.
			float y  = ev.getRawY() - touchStartRawY;
			if(scrollListener!=null){
				scrollListener.layoutChild(this, this.getHeight(),this.getScrollY(),this.computeVerticalScrollRange(),getOverScrollHeight(),(int)y);
			}
			// At the top with a downward drag, or at the bottom with an upward one, the drag
			// becomes a canvas shift; drag 200 on an 800 px view with max 400 gives a 100 px
			// shift.
			if(getScrollY() <= 0){
				if(dy > 0){
					if(dragStartY == -1){
						dragStartY = ev.getY();
					}
					if(!overScrolling){
						overScrolling = true;
					}
					dragDistance = ev.getY() - dragStartY;
					overScrollHeight = (int) ((dragDistance/getHeight()) *maxOverScroll);
					if(overScrollHeight > maxOverScroll){
						overScrollHeight = maxOverScroll;
					}
					scrollOffset = overScrollHeight;
					invalidate();
				}
			}else if(getScrollY() + getHeight() >= computeVerticalScrollRange()){
				if (dy < 0) {
					if (dragStartY == -1) {
						dragStartY = ev.getY();
					}
					if (!overScrolling) {
						overScrolling = true;
					}
					dragDistance = ev.getY() - dragStartY;
					overScrollHeight = (int) ((dragDistance / getHeight()) * maxOverScroll);
					if (overScrollHeight > maxOverScroll) {
						overScrollHeight = maxOverScroll;
					}
					scrollOffset = overScrollHeight;
					invalidate();
				}
			}
			break;
		}
		}
		// The standard scroller still receives every event that reaches here, including
		// over-scroll moves.
		result = super.onTouchEvent(ev);
		return result;
	};
	
	/**
	 * 重置回弹效果
	 */
	private void resetOverScroll(){
		// Animates scrollOffset from overScrollHeight to 0 over 250 ms with ease in and out,
		// redrawing on each frame; on end the offset is forced to 0 and redrawn.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(overScrollHeight, 0);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				AndroidUtils.fixOnAnimationEnd(NestableScrollView.this);
				scrollOffset = 0;
				invalidate();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollOffset = (Integer)animation.getAnimatedValue();
				invalidate();
			}
		});
		valueAnimator.setDuration(250).start();
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Applied before children draw, so the content moves on screen while scrollY stays the
		// same.
		canvas.translate(0, scrollOffset);
		super.dispatchDraw(canvas);
		if(TinyConfig.DEBUG_WITH_IDE && !debugLogged){
			debugLogged = true;
			String parentName  = element.getParentNode().getNodeName();
			if(!"vbox".equalsIgnoreCase(parentName) && "body".equalsIgnoreCase(parentName)){
			}
		}
	};

	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Looked up on each measure pass while parentFound is false.
		if(!parentFound){
			parentScrollView = findParentScrollView(this);
		}
	};
	
	
	/**
	 * Sets the canvas shift directly; the next over-scroll move or reset animation overwrites it.
	 */
	public void setOverScroll(int y){
		scrollOffset=y;
		invalidate();
	}
	
	
	private void setParentScrollAble(boolean flag){
		// false blocks the outer view from intercepting, true lets it intercept again.
		if(parentScrollView!=null)
			parentScrollView.requestDisallowInterceptTouchEvent(!flag);
	}
	
	/**
	 * Walks up the ancestors to the first NestableScrollView and returns null on reaching the
	 * root.
	 */
	private NestableScrollView findParentScrollView(View view){
		boolean goon = true;
		ViewParent parent = view.getParent();
		while(goon){
			if(parent!=null&&(parent instanceof NestableScrollView)){
				goon = false;
			}else if(parent!=null){
				goon = true;
				parent = parent.getParent();
			}else{
				goon = false;
			}
		}
		return parent != null ? (NestableScrollView)parent : null;
	}
}
