/*
 * Lays out child boxes one after another along a single axis. With orientation VERTICAL, the
 * initial value, children sit left to right: onMeasure resolves each child's CSS margins, with
 * percentages taken against the content area, then sums the widths and keeps the tallest height,
 * and onLayout moves a running left offset along. With HORIZONTAL, children are stacked top to
 * bottom, each measured against the height still unused, and the box takes the full size of its
 * measure spec. Both passes branch on the orientation field, and a child's FrameLayout gravity
 * replaces the running offset on that axis.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 分割盒子，有水平和垂直两种分割方式，默认水平分割
 */
public class HDivideBox extends CBox {

    public HDivideBox(Context context, TmlElement element) {
        super(context, element);
    }

    /**
     * Each of the three box overrides defers to CBox unchanged; this class's onMeasure and
     * onLayout then size and place the children.
     */
    @Override
    public void addBox(Box box) {
        super.addBox(box);
    }

    @Override
    public void addBox(Box box, int position) {
        super.addBox(box, position);
    }

    @Override
    public void removeBox(Box box) {
    	super.removeBox(box);
    }

    /**
     * 分割方向
     */
    private int orientation = LinearLayout.VERTICAL;

    /**
     * 设置分割方向
     * @param orientation
     */
    public void setOrientation(int orientation) {
        // Only stores the value and requests no relayout, so the new direction applies from the
        // next measure and layout pass.
        this.orientation = orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Runs first so that the fields read below hold this pass's specs; width and height are
    	// then the content area inside padding, e.g. a spec 400 wide with 16 padding on each side
    	// gives 368.
    	preMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        // preMeasure 保存的测量规格
        int widthSize = MeasureSpec.getSize(this.widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(this.heightMeasureSpec);
        int width = widthSize - getPaddingLeft() - getPaddingRight();
        int height = heightSize - getPaddingTop() - getPaddingBottom();
        int sumWidth = 0, sumHeight = 0;
        // In HORIZONTAL mode the children are stacked top to bottom. Each one is offered the height
        // still left; the mode is UNSPECIFIED, so this is just a hint, and its width is unconstrained.
        if (orientation == LinearLayout.HORIZONTAL) {
            for (int i = 0; i < count; i++) {
                Box boxView = (Box) getChildAt(i);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) boxView.getLayoutParams();
                // Children with no element are neither measured nor charged against the remaining
                // height.
                if (boxView.element != null) {
                    int childW = MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.UNSPECIFIED);
                    int childH = MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.UNSPECIFIED);
                    boxView.measure(childW, childH);
                    // 剩余高度依次分配给后面的子元素
                    height = height - boxView.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
                }
            }
            // The measured size is always the full spec size here, however much or little the
            // children used.
            setMeasuredDimension(widthSize, heightSize);
        }
        if (orientation == LinearLayout.VERTICAL) {
            // childHeight tracks the tallest child including its vertical margins, while sumWidth
            // tracks the total width used so far, margins included.
            int childHeight = 0;
            for (int i = 0; i < count; i++) {
                Box boxView = (Box) getChildAt(i);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) boxView.getLayoutParams();
                if (boxView.element == null)
                    continue;
                int position = boxView.element.getRenderState().getPosition();
                // Children positioned absolute or relative, and invisible or gone ones, are still
                // measured so they have a size, but they skip the sums: they neither widen this
                // box nor reduce the space offered to later children.
                if (position == RenderState.POSITION_ABSOLUTE || position == RenderState.POSITION_RELATIVE || boxView.getVisibility() == View.INVISIBLE || boxView.getVisibility() == View.GONE) {
                    int childW = MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.UNSPECIFIED);
                    int childH = MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.UNSPECIFIED);
                    boxView.measure(childW, childH);
                    continue;
                }
                // Margins here come from the element's render state, not from the layout params;
                // percentages resolve against the full content size, not the remaining width, e.g.
                // left 10% with width 368 gives 36.8.
                Insets mInsets = boxView.getElement().getRenderState().getMarginInsets();
                // 类型 3 为百分比
                float left = mInsets.getLeft();
                if (mInsets.getLeftType() == Insets.TYPE_PERCENT) {
                    left = (left * width) / 100.0f;
                }
                float top = mInsets.getTop();
                if (mInsets.getTopType() == Insets.TYPE_PERCENT) {
                    top = (top * height) / 100.0f;
                }
                float right = mInsets.getRight();
                if (mInsets.getRightType() == Insets.TYPE_PERCENT) {
                    right = (right * width) / 100.0f;
                }
                float bottom = mInsets.getBottom();
                if (mInsets.getBottomType() == Insets.TYPE_PERCENT) {
                    bottom = (bottom * height) / 100.0f;
                }

                // The width hint removes what earlier children used: with width 368, sumWidth 200
                // and margins 10 and 10, this child is offered 148. The float result is truncated
                // to int.
                int childW = MeasureSpec.makeMeasureSpec((int) (width - left - right - sumWidth), MeasureSpec.UNSPECIFIED);
                int childH = MeasureSpec.makeMeasureSpec((int) (height - top - bottom), MeasureSpec.UNSPECIFIED);
                boxView.measure(childW, childH);
                // A child 100 wide with margins 10 and 10 adds 120; fractional margins are dropped
                // by the int cast.
                sumWidth += (int) (left + boxView.getMeasuredWidth() + right);
                childHeight = (int) (boxView.getMeasuredHeight() + top + bottom) > childHeight ? (int) (boxView.getMeasuredHeight() + top + bottom) : childHeight;
            }
            sumHeight = childHeight;
            ViewGroup.LayoutParams params = this.getLayoutParams();
            int realWidth = 0;
            int realHeight = 0;
            // A size that is not WRAP_CONTENT uses the spec size only when it is larger than the
            // children's sum; otherwise the sum wins. E.g. MATCH_PARENT with spec 400 gives 400
            // for a sum of 250 and 500 for a sum of 500, while WRAP_CONTENT with a sum of 250
            // gives 250. The sums do not include padding.
            if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && widthSize > sumWidth)
                realWidth = widthSize;
            else
                realWidth = sumWidth;

            if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && heightSize > sumHeight)
                realHeight = heightSize;
            else
                realHeight = sumHeight;

            setMeasuredDimension(realWidth, realHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // CBox's own layout runs first; the loops below then call layout again on every child that
        // is not gone, so these positions replace the ones the superclass set.
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        // Both running offsets start inside the padding; HORIZONTAL advances usedTop and VERTICAL
        // advances usedLeft.
        int usedLeft = getPaddingLeft();
        int usedTop = getPaddingTop();
        if (orientation == LinearLayout.HORIZONTAL) {
            for (int i = 0; i < count; i++) {
                Box childBox = (Box) getChildAt(i);
                FrameLayout.LayoutParams cLayoutParams = (FrameLayout.LayoutParams) childBox.getLayoutParams();
                int gravity = ((FrameLayout.LayoutParams) childBox.getLayoutParams()).gravity;
                // TOP and LEFT pin the child at 0, ignoring padding and margins. CENTER centers it
                // within this box's measured size. BOTTOM and RIGHT subtract both margins from the
                // far edge. Any other bits, such as 0, use the running offset plus the leading
                // margin.
                int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int left = 0;
                int top = 0;
                switch (verticalGravity) {
                    case Gravity.TOP:
                        top = 0;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        top = (this.getMeasuredHeight() - childBox.getMeasuredHeight()) / 2;
                        break;
                    case Gravity.BOTTOM:
                        top = this.getMeasuredHeight() - childBox.getMeasuredHeight() - cLayoutParams.topMargin - cLayoutParams.bottomMargin;
                        break;
                    default:
                        top = cLayoutParams.topMargin + usedTop;
                        break;
                }
                switch (horizontalGravity) {
                    case Gravity.LEFT:
                        left = 0;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        left = (this.getMeasuredWidth() - childBox.getMeasuredWidth()) / 2;
                        break;
                    case Gravity.RIGHT:
                        left = this.getMeasuredWidth() - childBox.getMeasuredWidth() - cLayoutParams.leftMargin - cLayoutParams.rightMargin;
                        break;
                    default:
                        left = cLayoutParams.leftMargin + usedLeft;
                        break;
                }

                // Gone children are not laid out and take no space; any other child moves usedTop
                // down by its height plus both vertical margins, e.g. 50 tall with margins 5 and 5
                // adds 60, even when its gravity placed it elsewhere.
                if (childBox.getVisibility() != View.GONE) {
                    childBox.layout(left, top, left + childBox.getMeasuredWidth(), top + childBox.getMeasuredHeight());
                    usedTop += childBox.getMeasuredHeight() + cLayoutParams.topMargin + cLayoutParams.bottomMargin;
                }
            }
        }

        if (orientation == LinearLayout.VERTICAL) {
            for (int i = 0; i < count; i++) {
                Box childBox = (Box) getChildAt(i);
                FrameLayout.LayoutParams cLayoutParams = (FrameLayout.LayoutParams) childBox.getLayoutParams();
                // Same gravity rules as the HORIZONTAL branch; only the offset that advances
                // differs.
                int gravity = ((FrameLayout.LayoutParams) childBox.getLayoutParams()).gravity;
                int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int left = 0;
                int top = 0;
                switch (verticalGravity) {
                    case Gravity.TOP:
                        top = 0;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        top = (this.getMeasuredHeight() - childBox.getMeasuredHeight()) / 2;
                        break;
                    case Gravity.BOTTOM:
                        top = this.getMeasuredHeight() - childBox.getMeasuredHeight() - cLayoutParams.topMargin - cLayoutParams.bottomMargin;
                        break;
                    default:
                        top = cLayoutParams.topMargin + usedTop;
                        break;
                }
                switch (horizontalGravity) {
                    case Gravity.LEFT:
                        left = 0;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        left = (this.getMeasuredWidth() - childBox.getMeasuredWidth()) / 2;
                        break;
                    case Gravity.RIGHT:
                        left = this.getMeasuredWidth() - childBox.getMeasuredWidth() - cLayoutParams.leftMargin - cLayoutParams.rightMargin;
                        break;
                    default:
                        left = cLayoutParams.leftMargin + usedLeft;
                        break;
                }

                if (childBox.getVisibility() != View.GONE) {
                    childBox.layout(left, top, left + childBox.getMeasuredWidth(), top + childBox.getMeasuredHeight());
                    // Only a child whose render-state position is -1 advances usedLeft; any other
                    // position leaves the next child starting at the same left offset.
                    boolean fixed = (childBox.element != null && childBox.element.getRenderState().getPosition() != -1 ? true : false);
                    if (!fixed)
                        usedLeft += childBox.getMeasuredWidth() + cLayoutParams.leftMargin + cLayoutParams.rightMargin;
                }
            }
        }
    }
}
