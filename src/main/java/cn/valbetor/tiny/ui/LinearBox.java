/*
 * Lays out Box children one after another, stacked top to bottom or left to right by orientation,
 * inside a FrameLayout-based box. onMeasure measures each in-flow child with its render-state
 * margins resolved (percentages against the inner size), sums sizes along the axis and takes the
 * maximum across it. onLayout then places children at a running offset that grows by each in-flow
 * child's size and layout-param margins. Hidden, gone, absolute and relative children are still
 * measured but add nothing to the totals, and positioned children are laid out against this box's
 * own bounds.
 */
package cn.valbetor.tiny.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class LinearBox extends CBox{
	/**
	 * Read by both onMeasure and onLayout; sizes are only summed when it equals VERTICAL or
	 * HORIZONTAL, so any other value leaves the content size at padding only and never moves the
	 * layout offset.
	 */
	protected int orientation = VERTICAL;


	public LinearBox(Context context, TmlElement element) {
		super(context, element);
		// Wrap-content by default; onMeasure tests for WRAP_CONTENT on the deciding params to pick
		// between content size and offered size.
		this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void addBox(Box box) {
		super.addBox(box);
	}

	@Override
	public void addBox(Box box, int index) {
		super.addBox(box, index);
	}

	@Override
	public void removeBox(Box box) {
		super.removeBox(box);
	}

	/**
	 * Takes effect on the next measure and layout pass; no relayout is requested here.
	 */
	public void setOrientation(int orient) {
		this.orientation = orient;
	}

	/**
	 * Steps run in order: read the stored specs, subtract padding for the inner space, measure
	 * every child, accumulate in-flow sizes, then add padding back and choose the final size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		preMeasure(widthMeasureSpec, heightMeasureSpec);
		int cc = this.getChildCount();
		// sizes come from the specs stored by preMeasure
		int widthSize = MeasureSpec.getSize(this.widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(this.heightMeasureSpec);
		int width = 0;
		int height = 0;
		// Inner space, also the base for percentage margins: a 10 percent left margin with 300 px
		// inner width resolves to 30 px.
		int accumulateWidth = widthSize - getPaddingLeft() - getPaddingRight();
		int accumulateHeight = heightSize - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < cc; i++) {
			Box child = (Box) this.getChildAt(i);
			int position = 0;
			MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
			// A child with no element or render state keeps position 0 but fails the next test, so
			// it goes to the out-of-flow branch.
			if (child.element != null && child.element.getRenderState() != null) {
				position = child.element.getRenderState().getPosition();
			}
			// positions 1 and 2 are taken out of the linear flow
			if (child.getElement() != null && child.getElement().getRenderState() != null && position != RenderState.POSITION_ABSOLUTE && position != RenderState.POSITION_RELATIVE
					&& child.getVisibility() != View.INVISIBLE && child.getVisibility() != View.GONE) {
				Insets marginInsets = child.getElement().getRenderState().getMarginInsets();
				float leftMargin = marginInsets.getLeft();
				// type 3 marks a percentage margin
				if (marginInsets.getLeftType() == Insets.TYPE_PERCENT) {
					leftMargin = leftMargin * accumulateWidth / 100;
				}
				float topMargin = marginInsets.getTop();
				if (marginInsets.getTopType() == Insets.TYPE_PERCENT) {
					topMargin = topMargin * accumulateHeight / 100;
				}
				float rightMargin = marginInsets.getRight();
				if (marginInsets.getRightType() == Insets.TYPE_PERCENT) {
					rightMargin = rightMargin * accumulateWidth / 100;
				}
				float bottomMargin = marginInsets.getBottom();
				if (marginInsets.getBottomType() == Insets.TYPE_PERCENT) {
					bottomMargin = bottomMargin * accumulateHeight / 100;
				}
				// The mode is UNSPECIFIED, so the size after margins is only a hint and the child
				// picks its own size.
				child.measure(MeasureSpec.makeMeasureSpec((int) (accumulateWidth - leftMargin - rightMargin), MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec((int) (accumulateHeight - topMargin - bottomMargin), MeasureSpec.UNSPECIFIED));
				// Outer size including the resolved margins, used in the axis sums: a 100 px wide
				// child with 30 and 10 px margins counts as 140.
				int cwidth = (int) (leftMargin + child.getMeasuredWidth() + rightMargin);
				int cheight = (int) (child.getMeasuredHeight() + topMargin + bottomMargin);
				// orientation 0 stacks children vertically, 1 horizontally
				if (this.orientation == VERTICAL) {
					// Vertical: the widest child sets the width and heights add up, so children
					// 140 and 90 px tall give a content height of 230.
					width = cwidth > width ? cwidth : width;
					height += cheight;
				}
				if (this.orientation == HORIZONTAL) {
					height = cheight > height ? cheight : height;
					width += cwidth;
				}
			} else {
				// Out-of-flow and hidden children are still measured so they have a size at layout
				// time, using the plain layout-param margins, but add nothing to width or height.
				child.measure(
						MeasureSpec.makeMeasureSpec(accumulateWidth - mlp.leftMargin - mlp.rightMargin, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(accumulateHeight - mlp.topMargin - mlp.bottomMargin, MeasureSpec.UNSPECIFIED));
			}
		}

		// The wrap-content test uses the params of a Box parent, else of a Box grandparent, else
		// this box's own params.
		ViewGroup.LayoutParams lp = null;
		ViewParent vp = this.getParent();
		if (vp instanceof Box) {
			lp = ((Box) vp).getLayoutParams();
		} else if (vp != null && vp.getParent() != null && vp.getParent() instanceof Box) {
			lp = ((Box) vp.getParent()).getLayoutParams();
		} else {
			lp = this.getLayoutParams();
		}
		// Padding is added back so the reported size covers it; e.g. offered 500 px with 320 px of
		// content gives 500 for a non-wrap width and 320 for wrap-content.
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// Takes the offered size only when it is larger than the content and the deciding params
		// are not wrap-content. Otherwise the content size plus padding is used.
		setMeasuredDimension(
				lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && widthSize > width ? widthSize : width,
				lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && heightSize > height ? heightSize : height);
	}

	/**
	 * WrongCall is suppressed because positioned children have onLayout called on them directly
	 * below.
	 */
	@SuppressLint("WrongCall")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int cc = this.getChildCount();
		// Running offset, starting inside the padding and advanced only by visible in-flow
		// children.
		int fleft = this.getPaddingLeft();
		int ftop = this.getPaddingTop();
		for (int i = 0; i < cc; i++) {
			Box child = (Box) this.getChildAt(i);
			// As in onMeasure, a child without an element or render state is treated as position 0.
			int position = 0;
			if (child.element != null && child.element.getRenderState() != null) {
				position = child.element.getRenderState().getPosition();
			}
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) child.getLayoutParams();
			// Both casts assume every child carries FrameLayout params.
			int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
			// Hidden and gone children are skipped without moving the running offset.
			if (child.getVisibility() == View.INVISIBLE || child.getVisibility() == View.GONE) {
				continue;
			} else if (position == RenderState.POSITION_ABSOLUTE || position == RenderState.POSITION_RELATIVE) {
				// Positioned children receive this box's own bounds and leave the offset
				// unchanged.
				child.onLayout(changed, left, top, right, bottom);
				continue;
			}
			// No gravity is set, so the child goes at the running offset plus its margins.
			if(gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY){
				child.layout(flp.leftMargin +fleft, flp.topMargin +ftop, child.getMeasuredWidth() + fleft + flp.leftMargin,
						child.getMeasuredHeight() + ftop + flp.topMargin);
			}else{
				int childTop = 0;
				int childLeft =0;
				// Gravity is split into its horizontal and vertical parts and each is resolved on
				// its own; a part that matches none of the listed values falls back to the running
				// offset plus margin.
				int gravityLef = gravity&Gravity.HORIZONTAL_GRAVITY_MASK;
				int gravityTop = gravity&Gravity.VERTICAL_GRAVITY_MASK;
				if(gravityTop ==Gravity.TOP){
					childTop = 0;
				}else if(gravityTop ==Gravity.CENTER_VERTICAL){
					// Centred in this box's measured height: (400 - 100) / 2 = 150.
					childTop = (this.getMeasuredHeight() -child.getMeasuredHeight())/2;
				}else if(gravityTop ==Gravity.BOTTOM){
					// Bottom-aligned, less both vertical margins: 400 - 100 - 10 - 10 = 280.
					childTop = this.getMeasuredHeight() -child.getMeasuredHeight() -flp.topMargin -flp.bottomMargin;
				}else{
					childTop = flp.topMargin +ftop;
				}
				
				if(gravityLef ==Gravity.LEFT){
					childLeft=0;
				}else if(gravityLef ==Gravity.CENTER_HORIZONTAL){
					childLeft = (this.getMeasuredWidth() -child.getMeasuredWidth())/2;
				}else if(gravityLef ==Gravity.RIGHT){
					childLeft = this.getMeasuredWidth() -child.getMeasuredWidth() -flp.leftMargin -flp.rightMargin;
				}else{
					childLeft = flp.leftMargin +fleft;
				}
				child.layout(childLeft, childTop, child.getMeasuredWidth() + childLeft,
						child.getMeasuredHeight() + childTop);
			}
			// The offset advances by the child's size plus layout-param margins even when gravity
			// put the child somewhere else.
			if (this.orientation == VERTICAL) {
				ftop += child.getMeasuredHeight() + flp.topMargin + flp.bottomMargin;
			}
			if (this.orientation == HORIZONTAL) {
				fleft += child.getMeasuredWidth() + flp.leftMargin + flp.rightMargin;
			}
		}
	}

}
