/*
 * Stacks in-flow children top to bottom and scrolls their drawing vertically with drag gestures.
 * onMeasure keeps the size from super.onMeasure and totals the children's heights into
 * contentHeight, and onLayout places each in-flow child below the last while forwarding absolute
 * or relative ones to their own onLayout. Touches go to a GestureDetector built in a posted
 * runnable; its onScroll changes scrollOffset, which dispatchDraw applies as a canvas translation.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class ScrollLinearBox extends CBox {
	/**
	 * Sum of in-flow children's heights with vertical margins, recomputed on each measure.
	 */
	private int contentHeight = 0;

	protected GestureDetector gestureDetector;
	/**
	 * Vertical drawing shift in pixels; a positive value moves the content down.
	 */
	protected int scrollOffset = 0;

	public ScrollLinearBox(Context context, TmlElement element) {
		super(context, element);
		// gestureDetector is null until this posted runnable runs; the touch methods read it directly.
		handler.post(new Runnable() {

			@Override
			public void run() {
				gestureDetector = new GestureDetector(context,
						new ScrollGestureListener());
			}
		});
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector sees the gesture from its down; a move it takes as a scroll is taken from the
		// children. onTouchEvent then skips the down, which the detector has already seen here.
		return gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return event.getActionMasked() == MotionEvent.ACTION_DOWN || gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only drawing is shifted; the children's layout positions stay as onLayout set them.
		canvas.translate(0, scrollOffset);
		super.dispatchDraw(canvas);
	}

	@Override
	public void addBox(Box childBox) {
		addView(childBox);
	}

	@Override
	public void addBox(Box childBox, int position) {
		addView(childBox, position);
	}

	@Override
	public void removeBox(Box childBox) {
		removeView(childBox);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view's own size comes from super.onMeasure; the loop only totals content height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();

		View.MeasureSpec.getMode(widthMeasureSpec);
		View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = getMeasuredWidth();
		int heightSize = getMeasuredHeight();

		int maxWidth = 0;
		int maxHeight = 0;

		for (int i = 0; i < count; i++) {
			// Every child must be a Box whose element has a render state, or the cast and lookup
			// fail.
			Box child = (Box) getChildAt(i);
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			int position = child.element.getRenderState().getPosition();
			// positions 1 and 2 are taken out of the flow
			if (position != RenderState.POSITION_ABSOLUTE
					&& position != RenderState.POSITION_RELATIVE
					&& child.getVisibility() != View.INVISIBLE) {

				// For example children of 100 px with margins 10 and 10, and of 50 px with none,
				// give a content height of 170.
				int width = child.getMeasuredWidth() + lp.leftMargin
						+ lp.rightMargin;
				int height = child.getMeasuredHeight() + lp.topMargin
						+ lp.bottomMargin;

				if (width > maxWidth) {
					maxWidth = width;
				}
				maxHeight += height;
			}
		}
		contentHeight = maxHeight;
		setMeasuredDimension(widthSize, heightSize);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int count = getChildCount();

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		
		// paddingTop serves as the running top: each in-flow child starts below the previous one's
		// height and margins, e.g. padding 8 and a 100 px child with margins 5 and 5 put it at 13
		// and move the next start to 118.
		for (int i = 0; i < count; i++) {
			Box child = (Box) getChildAt(i);
			
			int position = child.element.getRenderState().getPosition();

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

			int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;

			// Invisible children are skipped and take no space; only INVISIBLE is checked, not
			// GONE.
			if(child.getVisibility() == View.INVISIBLE) {
				continue;
			}
			
			// Out-of-flow children receive this box's layout bounds in their own onLayout and do
			// not advance the running top.
			if (position == RenderState.POSITION_ABSOLUTE || position == RenderState.POSITION_RELATIVE) {
				child.onLayout(changed, left, top, right, bottom);
				continue;
			}

			// no gravity set on the layout params
			if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
				child.layout(lp.leftMargin + paddingLeft, lp.topMargin + paddingTop,
						paddingLeft + child.getMeasuredWidth() + lp.leftMargin,
						paddingTop + child.getMeasuredHeight() + lp.topMargin);
			} else {
				int childLeft = 0;
				// Children stack at the running top whatever their vertical gravity.
				int childTop = lp.topMargin + paddingTop;
				final int layoutDirection = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

				// LEFT places at 0 without padding or margin, CENTER_HORIZONTAL halves the spare
				// width, RIGHT subtracts both margins, and any other value uses left margin plus
				// padding.
				switch (layoutDirection) {
				case Gravity.LEFT:
					childLeft = 0;
					break;
				case Gravity.CENTER_HORIZONTAL:
					childLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
					break;
				case Gravity.RIGHT:
					childLeft = getMeasuredWidth() - child.getMeasuredWidth()
							- lp.leftMargin - lp.rightMargin;
					break;
				default:
					childLeft = lp.leftMargin + paddingLeft;
					break;
				}

				child.layout(childLeft, childTop, childLeft
						+ child.getMeasuredWidth(), childTop
						+ child.getMeasuredHeight());
			}
			paddingTop = paddingTop + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
		}
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true on down lets the detector follow the gesture so onScroll can fire.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * A fling moves nothing; true only reports the event consumed.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			return true;
		}

		/**
		 * distanceY is the previous y minus the current y, so dragging down 20 px raises the
		 * offset by 20; the int cast drops each step's fraction, so a 2.7 px step counts as 2.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// scrollOffset accumulates each step's distance into a running total.
			scrollOffset -= (int) distanceY;
			invalidate();

			return true;
		}
	}
}
