/*
 * Lays children side by side as pages one container width apart and slides them horizontally by
 * dragging. Page positions come from onLayout, while the drag only adds a canvas translation by
 * offsetX in dispatchDraw. onInterceptTouchEvent takes over a gesture once it turns more
 * horizontal than vertical, after which onTouchEvent feeds the GestureDetector that a posted
 * runnable creates along with reading the currentPage attribute. The listener's onScroll moves
 * offsetX and redraws; onFling only consumes the event.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import java.util.ArrayList;
import java.util.List;

public class RcPaging extends CBox {
	private final int pageSpan = 1;
	private List<Box> boxes = new ArrayList<>();
	protected GestureDetector gestureDetector;
	/**
	 * Set from the currentPage attribute in the posted runnable; Integer.parseInt throws
	 * NumberFormatException on a non-numeric value.
	 */
	protected int currentPage = 0;

	/**
	 * Running drag total, applied only as a canvas translation; child layout positions never
	 * include it.
	 */
	protected float  offsetX;
	protected float  offsetY;
	protected float  lastX;
	protected float lastY;
	
	public RcPaging(Context context, TmlElement element) {
		super(context, element);
		
		handler.post(new Runnable() {

			@Override
			public void run() {
			    if(element.getAttribute("time") != null){
					
				}
				if (element.getAttribute("currentPage") != null) {
					currentPage = Integer.parseInt(element
							.getAttribute("currentPage"));
				}
				gestureDetector = new GestureDetector(context,
						new PagingGestureListener());
			}
		});		
	}

	public void setPage(int page) {
	}
	
	@Override
	public void addBox(Box childBox) {
		addView(childBox);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			
			FrameLayout.LayoutParams lprams = (FrameLayout.LayoutParams)child.getLayoutParams();
			int gravity = ((FrameLayout.LayoutParams) child
					.getLayoutParams()).gravity;

			int childLeft = (int)offsetX;
			int childTop = (int)offsetY;
		
			final int layoutDirection = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

			// Vertical gravity picks the top: TOP gives 0, CENTER_VERTICAL half the spare height,
			// BOTTOM the height minus the child and both margins, anything else the top margin.
			switch (verticalGravity) {
			case Gravity.TOP:
				childTop = 0;
				break;
			case Gravity.CENTER_VERTICAL:
				childTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
				break;
			case Gravity.BOTTOM:
				childTop = getMeasuredHeight() - child.getMeasuredHeight()
						- lprams.topMargin - lprams.bottomMargin;
				break;
			default:
				childTop = lprams.topMargin;
				break;
			}

			int marginLeft = 0;
			// Horizontal gravity places the child within its page the same way; e.g. a 300 px
			// child centered in a 400 px pager at index 2 lands at 50 + 800 = 850.
			switch (layoutDirection) {
			case Gravity.LEFT:
				marginLeft = 0;
				break;
			case Gravity.CENTER_HORIZONTAL:
				marginLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
				break;
			case Gravity.RIGHT:
				marginLeft = getMeasuredWidth() - child.getMeasuredWidth()
						- lprams.leftMargin - lprams.rightMargin;
				break; 
			default:
				marginLeft = lprams.leftMargin;
				break;
			}
			// each child occupies one page width; the scroll offset is applied in dispatchDraw
			marginLeft = marginLeft + getMeasuredWidth() * i;
			child.layout(marginLeft, childTop,
					marginLeft + child.getMeasuredWidth(),
					child.getMeasuredHeight() + childTop);

		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		System.out.println("Pageing onInterceptTouchEvent");
		// lastX and lastY are set only on down, so each move is compared with the down point; a
		// move of dx 20 against dy 5 is more horizontal and takes the gesture from the children.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float xDiff = ev.getX() - lastX;
			final float yDiff = ev.getY() - lastY;
			
			System.out.println("Pageing onInterceptTouchEvent"+xDiff+" "+yDiff);

			if (Math.abs(xDiff) > Math.abs(yDiff)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's onDown returns true, which keeps the later events of a taken gesture
		// arriving here.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.translate(offsetX, offsetY);
		super.dispatchDraw(canvas);
	}

	class PagingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			System.out.println("Pageing onFling");

			return true;
		}

		/**
		 * distanceX is the previous x minus the current x, so dragging the finger 30 px left gives
		 * 30 and offsetX falls by 30, moving the pages left.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			System.out.println("Pageing onScroll");
			offsetX -= distanceX;
			invalidate();
			return true;
		}
	}
}
