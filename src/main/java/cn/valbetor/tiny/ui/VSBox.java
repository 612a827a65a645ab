/*
 * A box whose content scrolls vertically: a NestableScrollView holds a vertical LinearBox, and
 * children are added to that LinearBox. Both views are created in a posted runnable. Adding,
 * removing and scrolling are posted to the same handler and are skipped while contentView is still
 * null. This box acts as the scroll view's listener: it keeps the last scroll offset in scrollY,
 * passes offsets to the element scaled by TinyContext.ratio, and restores the offset after each
 * layout in updateScrollLayout.
 */
package cn.valbetor.tiny.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.LayoutContainerElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.AndroidUtils;

public class VSBox extends CBox implements ScrollListener {

    private NestableScrollView scrollView;

    /**
     * The status bar height in pixels, read only when TinyConfig.hidesStatusBar is set; otherwise
     * it stays 0.
     */
    private int statusBarHeight = 0;

    /**
     * The last vertical offset reported through layoutChild, in raw pixels.
     */
    private int scrollY;

    public VSBox(Context context, TmlElement element) {
        super(context, element);
        if (TinyConfig.Support_Appium) {
            // For UI testing, the element id is set as the content description after a 100 ms
            // delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String id = element.getId();
                    setContentDescription(id);
                }
            }, 100);
        }
        if (TinyConfig.hidesStatusBar) {
            statusBarHeight = AndroidUtils.getStatusBarHeight(getContext());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView = new NestableScrollView(context, element);
                if (VSBox.this.element != null) {
                    // The vertical scrollbar is shown only when the scrolling attribute is exactly
                    // "true"; when the element is null, the default is left in place.
                    if (VSBox.this.element.getAttribute("scrolling") != null
                            && VSBox.this.element.getAttribute("scrolling").equals("true")) {
                        scrollView.setVerticalScrollBarEnabled(true);
                    } else {
                        scrollView.setVerticalScrollBarEnabled(false);
                    }
                }
                // Fill viewport stretches content shorter than the view to the view's height;
                // onMeasure may turn this off again.
                scrollView.setFillViewport(true);
                LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(lp);

                scrollView.setVerticalFadingEdgeEnabled(false);
                scrollView.setScrollbarFadingEnabled(false);
                // Over-scroll effects are turned off here; setOverScroll passes its own value to
                // NestableScrollView.
                scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
                contentView = new LinearBox(context, null);
                ((LinearBox) contentView).setOrientation(VERTICAL);
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(lp);
                scrollView.addView(contentView);
                addView(scrollView);
                scrollView.setOnScrollListener(VSBox.this);
            }
        });
    }

    @Override
    public void scrollTo(final int x, final int y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after earlier posted work, including the constructor's runnable, and
                // animates the scroll with smoothScrollTo.
                scrollView.smoothScrollTo(x, y);
            }
        });

    }

    @Override
    public void addBox(final Box view) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (contentView != null) {
                    contentView.addBox(view);
                }
            }
        });

    }

    @Override
    public void addBox(final Box view, final int index) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (contentView != null) {
                    contentView.addBox(view, index);
                }
            }
        });

    }

    @Override
    public void removeBox(final Box view) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (contentView != null) {
                    contentView.removeBox(view);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The scroll layout is not updated while the box is linked to the keyboard and the
        // keyboard is shown.
        if (!(isLinkKeyboard() && isKeyboardShow())) {
            updateScrollLayout();
        }
    }

    /**
     * 根据element中position,来设置VSBox的位置
     */
    protected void updateScrollLayout() {
        int position = element.getRenderState().getPosition();
        TinyLog.w("VSBox", String.format("needScrollY : %s", scrollY));

        if (position == RenderState.POSITION_ABSOLUTE) {
            CssLength cssTop = element.getRenderState().getTop();
            CssLength cssBottom = element.getRenderState().getBottom();
            int top = contentView.getTop();
            int bottom = contentView.getBottom();
            // Adds the content's top and bottom edges as a rough height for the content.
            int contentHeight = top + bottom;

            // sum of the pixel top and bottom offsets
            int offsetValue = 0;
            // Only offsets with unit 1 are counted; they are added both to the content height and
            // to the offset total.
            if (cssTop != null && cssTop.unit != -1 && cssTop.unit == 1) {
                TinyLog.w("VSBox", String.format("getTop : %s", cssTop.value));
                contentHeight += cssTop.value;
                offsetValue += cssTop.value;
            }
            if (cssBottom != null && cssBottom.unit != -1 && cssBottom.unit == 1) {
                TinyLog.w("VSBox", String.format("getBottom : %s", cssBottom.value));
                contentHeight += cssBottom.value;
                offsetValue += cssBottom.value;
            }

            // 根据当前的屏幕高度来设置VSBox的实际高度
            int screenHeight = AndroidUtils.getRealScreenHeight((Activity) context);
            int navYph = AndroidUtils.getNavigationBarHeight((Activity) context);

            // With a screen of 1920, a navigation bar of 120 and a top of 100, any content height
            // above 1800 sets the scroll view's bottom to 1920 - 100 - 120 = 1700.
            if (contentHeight > screenHeight - navYph) {
                scrollView.layout(scrollView.getLeft(), scrollView.getTop(), scrollView.getRight(), screenHeight
                        - offsetValue - navYph);
            }
        }

        // The view first jumps to 0. On the next global layout it returns to the saved offset, and
        // the listener removes itself so this happens once.
        if (scrollY != 0) {
            scrollView.scrollTo(0, 0);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (element != null && element.getRenderState() != null) {
            CssLength elementHeight = element.getRenderState().getHeight();
            // Heights with unit 2 keep fill viewport only when the parent's CSS sets a height or
            // the grandparent is a LayoutContainerElement; otherwise the content is not stretched
            // to the viewport.
            if (elementHeight != null && elementHeight.unit == 2) {
                TmlElement parentElement = (TmlElement) element.getParentNode();
                CSSProperties cssProperties = parentElement.getCSSProperties();
                String parentHeight = null;
                if (cssProperties != null) {
                    parentHeight = cssProperties.getHeight();
                }
                boolean isFixedParentHeight = parentHeight != null;
                TmlElement g4Parent = (TmlElement) parentElement.getParentNode();
                boolean posi4Con = g4Parent instanceof LayoutContainerElement ? true : false;
                if (!isFixedParentHeight && !posi4Con) {
                    scrollView.setFillViewport(false);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void layoutChild(View contentView, int l, int t, int oldl, int oldt, int scrollType) {
        // The raw offset is stored for updateScrollLayout, while the element gets all four values
        // divided by TinyContext.ratio and truncated: with a ratio of 2, t = 301 is passed as 150.
        scrollY = t;
        if (element != null) {
            element.onscroll((int) (l / TinyContext.ratio), (int) (t / TinyContext.ratio),
                    (int) (oldl / TinyContext.ratio), (int) (oldt / TinyContext.ratio),
                    scrollType);
        }
    }

    public void setOverScroll(Object overScroll) {
        // The value is parsed from its string form and truncated before scaling: "40.7" becomes
        // 40, and with a ratio of 1.5 it becomes 60, which is passed on as -60.
        int over = (int) Double.parseDouble("" + overScroll);
        over = (int) (over * TinyContext.ratio);
        TinyLog.w("VSBox", String.format("overScroll : %s", over));
        scrollView.setOverScroll(-over);
    }

    public NestableScrollView getScrollView() {
        return scrollView;
    }

}
