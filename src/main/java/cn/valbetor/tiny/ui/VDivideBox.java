/*
 * Lays out child boxes in a fixed-size container, either stacked top to bottom (the default) or
 * side by side. In the vertical direction, onMeasure first measures children with an explicit
 * height or a position value, and takes the space of each non-positioned one off the height still
 * to share. It then splits the leftover height evenly among the remaining children. The horizontal
 * direction does the same with widths. onLayout then walks the children in index order with a
 * running cursor, placing each by its gravity and margins.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class VDivideBox extends CBox {

    /**
     * Holds VERTICAL or HORIZONTAL, and selects which branch onMeasure and onLayout take; any
     * other value measures and places no children.
     */
    private int orientation = VERTICAL;

    public VDivideBox(Context context, TmlElement element) {
        super(context, element);
        element.getId();
    }

    @Override
    public void addBox(Box view) {
        super.addBox(view);
    }

    @Override
    public void addBox(Box view, int index) {
        super.addBox(view, index);
    }

    @Override
    public void removeBox(Box view) {
        super.removeBox(view);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The container always reports the full sizes of the incoming specs, whatever its children
     * need, so the spec sizes act as the box size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        preMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();

        // These sizes come from the widthMeasureSpec/heightMeasureSpec fields, read after
        // preMeasure has run, not from the method's arguments.
        int MeasureSpecWidth = View.MeasureSpec.getSize(this.widthMeasureSpec);
        int MeasureSpecHeight = View.MeasureSpec.getSize(this.heightMeasureSpec);

        if (orientation == VERTICAL) {
            int needAllocationWidth = MeasureSpecWidth - getPaddingLeft() - getPaddingRight();
            int needAllocationHeight = MeasureSpecHeight - getPaddingTop() - getPaddingBottom();

            // Collects the children whose height is left open, so they can share the space once
            // the fixed ones have taken theirs.
            List<Box> clds = new ArrayList<Box>();

            // 显示指定了高度或定位方式是绝对定位的两种情况，进行第一遍测量
            for (int i = 0; i < count; i++) {
                Box box = (Box) getChildAt(i);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();

                // Children with no element are not measured in either pass.
                if (box.element == null) {
                    continue;
                }

                CssLength height = box.element.getRenderState().getHeight();

                // Any position value other than -1 counts as positioned here: such a child is
                // measured but takes no share of the stacking height.
                boolean isPositionAbsolute = box.element.getRenderState().getPosition() != -1;

                if (height == null && !isPositionAbsolute) {
                    clds.add(box);
                } else {
                    // The child gets an EXACTLY spec of the height still unallocated minus its own
                    // vertical margins; its width spec is UNSPECIFIED, carrying the inner width
                    // minus its horizontal margins.
                    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(needAllocationHeight - p.topMargin
                            - p.bottomMargin, MeasureSpec.EXACTLY);
                    box.measure(MeasureSpec.makeMeasureSpec(needAllocationWidth - p.leftMargin - p.rightMargin,
                            MeasureSpec.UNSPECIFIED), childHeightMeasureSpec);

                    // -if position is static(with normal flow) and height is
                    // defined,
                    // needAllocationHeight need to reduce child's measure
                    // height.
                    if (!isPositionAbsolute) {
                        // For example, with an inner height of 600 and a static child measured at
                        // 200 with margins of 10 and 10, 380 is left for the second pass.
                        needAllocationHeight -= box.getMeasuredHeight() + p.topMargin + p.bottomMargin;
                    }
                }
            }

            // 平均分配剩余空间、高度没有显示指定的情况，进行进行第二次测量
            if (clds.size() > 0) {
                // Integer division drops any remainder: 385 shared by two children gives 192 each,
                // and 1 pixel stays unused.
                int singleHeight = needAllocationHeight / clds.size();

                for (int j = 0; j < clds.size(); j++) {
                    Box child = clds.get(j);
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) child.getLayoutParams();

                    CssLength extraHeight = child.getElement().getRenderState().getExtraHeight();
                    int offsetHeight = 0;
                    if (extraHeight != null) {
                        // A non-null extra height is truncated to int and added on top of this
                        // child's even share.
                        offsetHeight = (int) extraHeight.value;
                    }

                    // Continuing the example, 380 split between two children gives 190 each, so a
                    // child with margins of 5 and 5 is measured at exactly 180 plus its extra
                    // height.
                    child.measure(MeasureSpec.makeMeasureSpec(needAllocationWidth - p.leftMargin - p.rightMargin,
                            MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(singleHeight - p.topMargin - p.bottomMargin + offsetHeight,
                                    MeasureSpec.EXACTLY));
                }
            }
        }

        if (orientation == HORIZONTAL) {

            int needAllocationWidth = MeasureSpecWidth - getPaddingLeft() - getPaddingRight();
            int needAllocationHeight = MeasureSpecHeight - getPaddingTop() - getPaddingBottom();

            List<Box> clds = new ArrayList<Box>();

            // 测量所有的width规则孩子
            for (int i = 0; i < count; i++) {
                Box box = (Box) getChildAt(i);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();

                if (box.element == null) {
                    continue;
                }
                CssLength width = box.element.getRenderState().getWidth();
                // Unlike the vertical pass, position is not checked here, so every child with a
                // width reduces the width left to share.
                if (width == null) {
                    clds.add(box);
                } else {
                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(needAllocationWidth - p.leftMargin
                            - p.rightMargin, MeasureSpec.EXACTLY);
                    box.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(needAllocationHeight - p.topMargin
                            - p.bottomMargin, MeasureSpec.UNSPECIFIED));

                    needAllocationWidth -= box.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                }
            }

            // 测量所有剩下的孩子
            if (clds.size() > 0) {
                // The width left is shared by integer division, so 301 split three ways gives 100
                // each.
                int singleWidth = needAllocationWidth / clds.size();

                for (int j = 0; j < clds.size(); j++) {
                    Box child = clds.get(j);
                    FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();

                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(singleWidth - childParams.leftMargin
                            - childParams.rightMargin, MeasureSpec.EXACTLY);

                    // Height is left UNSPECIFIED, carrying the inner height minus the child's
                    // vertical margins.
                    child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(needAllocationHeight
                            - childParams.topMargin - childParams.bottomMargin, MeasureSpec.UNSPECIFIED));
                }
            }
        }

        setMeasuredDimension(MeasureSpecWidth, MeasureSpecHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the context's TinyConfig sets DO_NOT_LAYOUT, no layout is done at all, not even the
        // superclass's, and only the log line runs.
        boolean doNotLayout = false;

        if (element != null && element.getContext().getTinyConfig().DO_NOT_LAYOUT) {
            doNotLayout = true;
        }
        TinyLog.i("VDivideBox", doNotLayout + " onLayout:" + changed + " " + l + " " + t + " " + r + " " + b);
        if (!doNotLayout) {
            if (element == null || element.getRenderState() == null) {
                return;
            }

            // The superclass layout runs first; the child.layout calls below then set the final
            // child bounds.
            super.onLayout(changed, l, t, r, b);
            if (TinyConfig.DEBUG_WITH_IDE) {
                try {
                    // This debug check compares the sum of all children's measured heights with
                    // this box's own height and shows a toast when the sum is larger; any
                    // exception is only printed.
                    int h = this.getMeasuredHeight();
                    int mh = 0;
                    for (int i = 0; i < this.getChildCount(); i++) {
                        View child = this.getChildAt(i);
                        mh = mh + child.getMeasuredHeight();
                    }
                    if (mh > h) {
                        ToastUtil.showToast(element.getContext().context, "vbox中子元素高度总和不能超过vbox的高度", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int count = getChildCount();

            // paddingLeft and paddingTop act as running cursors: the loops below move them forward
            // past each placed child.
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();

            if (orientation == VERTICAL) {
                for (int i = 0; i < count; i++) {
                    Box child = (Box) getChildAt(i);

                    FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();

                    int actualTop = paddingTop;
                    int actualLeft = paddingLeft;
                    int childGravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;

                    int horizontalGravity = childGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    int verticalGravity = childGravity & Gravity.VERTICAL_GRAVITY_MASK;

                    // A TOP gravity pins the child at y = 0 and ignores both the cursor and the
                    // top margin.
                    if (verticalGravity == Gravity.TOP) {
                        actualTop = 0;
                    } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
                        // CENTER_VERTICAL centers the child within this box's measured height and
                        // ignores the cursor.
                        actualTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                    } else if (verticalGravity == Gravity.BOTTOM) {
                        // BOTTOM places the child at the bottom edge, less both of its vertical
                        // margins.
                        actualTop = getMeasuredHeight() - child.getMeasuredHeight() - childParams.topMargin
                                - childParams.bottomMargin;
                    } else {
                        // With no vertical gravity the child follows the flow: with a cursor of 8
                        // and a top margin of 4, it is placed at y = 12.
                        actualTop += childParams.topMargin;
                    }

                    if (horizontalGravity == Gravity.LEFT) {
                        actualLeft = 0;
                    } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                        actualLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                    } else if (horizontalGravity == Gravity.RIGHT) {
                        actualLeft = getMeasuredWidth() - child.getMeasuredWidth() - childParams.leftMargin
                                - childParams.rightMargin;
                    } else {
                        actualLeft += childParams.leftMargin;
                    }

                    // The position is worked out before the visibility check, but GONE children
                    // are neither placed nor allowed to move the cursor.
                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }

                    child.layout(actualLeft, actualTop, actualLeft + child.getMeasuredWidth(), actualTop
                            + child.getMeasuredHeight());

                    boolean isPositionAbsolute = child.element != null
                            && child.element.getRenderState().getPosition() != -1;
                    // Positioned children overlap the flow. A static child of height 100 with
                    // margins of 4 and 4 moves the cursor from 8 to 116.
                    if (!isPositionAbsolute) {
                        paddingTop += child.getMeasuredHeight() + childParams.topMargin + childParams.bottomMargin;
                    }
                }
            }

            if (orientation == HORIZONTAL) {
                for (int i = 0; i < count; i++) {
                    Box child = (Box) getChildAt(i);

                    FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();

                    // In this direction the cursor only moves horizontally, so actualTop always
                    // starts from the top padding.
                    int actualTop = paddingTop;
                    int actualLeft = paddingLeft;
                    int childGravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;

                    int horizontalGravity = childGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    int verticalGravity = childGravity & Gravity.VERTICAL_GRAVITY_MASK;

                    if (verticalGravity == Gravity.TOP) {
                        actualTop = 0;
                    } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
                        actualTop = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                    } else if (verticalGravity == Gravity.BOTTOM) {
                        actualTop = getMeasuredHeight() - child.getMeasuredHeight() - childParams.topMargin
                                - childParams.bottomMargin;
                    } else {
                        actualTop += childParams.topMargin;
                    }

                    if (horizontalGravity == Gravity.LEFT) {
                        actualLeft = 0;
                    } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                        actualLeft = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                    } else if (horizontalGravity == Gravity.RIGHT) {
                        actualLeft = getMeasuredWidth() - child.getMeasuredWidth() - childParams.leftMargin
                                - childParams.rightMargin;
                    } else {
                        actualLeft += childParams.leftMargin;
                    }

                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }

                    child.layout(actualLeft, actualTop, actualLeft + child.getMeasuredWidth(), actualTop
                            + child.getMeasuredHeight());
                    // Every child that is not GONE moves the horizontal cursor by its width plus
                    // both horizontal margins; position is not checked.
                    paddingLeft += child.getMeasuredWidth() + childParams.leftMargin + childParams.rightMargin;
                }
            }
        }
    }
}
