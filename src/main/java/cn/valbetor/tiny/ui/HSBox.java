/*
 * A horizontally scrolling container: a NestableHorizontalScrollView holds an inner LinearBox that
 * receives every added or removed box, and scrollTo moves the scroll view. The scroll view is set
 * up from a runnable posted in the constructor. Once registered as its listener, this box passes
 * scroll offsets and direction on to the element's onscroll.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 左右滑动面板
 * 
 */
public class HSBox extends CBox implements ScrollListener {
    private NestableHorizontalScrollView scrollView;

    public HSBox(Context context, final TmlElement element) {
        super(context, element);

        if (TinyConfig.Support_Appium) {
            // When TinyConfig.Support_Appium is set, the element id becomes the content
            // description 100 ms after construction.
            handler.postDelayed(new Runnable() {
                public void run() {
                    String contentDescription = element.getId();
                    setContentDescription(contentDescription);
                }
            }, 100);
        }

        scrollView = new NestableHorizontalScrollView(context, element);
        this.contentView = new LinearBox(context, null);

        scrollView.addView(contentView);
        this.addView(scrollView);

        // Layout params, scroll bar and overscroll settings, the inner box's horizontal
        // orientation and the scroll listener are applied only when this posted runnable runs,
        // after the constructor returns; boxes added before then are already in the inner box.
        handler.post(new Runnable() {
            public void run() {
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));

                scrollView.setFillViewport(true);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setHorizontalFadingEdgeEnabled(false);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

                ((LinearBox) contentView).setOrientation(HORIZONTAL);
                contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));

                scrollView.setOnScrollListener(HSBox.this);
            }
        });
    }

    @Override
    public void scrollTo(int x, int y) {
        scrollView.scrollTo(x, y);
    }

    @Override
    public void addBox(Box box) {
        contentView.addBox(box);
    }

    @Override
    public void addBox(Box box, int position) {
        contentView.addBox(box, position);
    }

    @Override
    public void removeBox(Box box) {
        contentView.removeBox(box);
    }

    @Override
    public void layoutChild(View view, int l, int t, int oldl, int oldt, int direction) {
        // Scroll callbacks are dropped when this box has no element.
        if (element != null) {
            element.onscroll(l, t, oldl, oldt, direction);
        }
    }
}
