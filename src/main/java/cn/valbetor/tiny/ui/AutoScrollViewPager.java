/*
 * A ViewPager that, once startAutoScroll is called, posts a repeating task that moves one page
 * forward per interval and wraps to the first page. Pending posts are dropped on detach and posted
 * again on attach while auto scrolling is on.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 自动轮播的 ViewPager：startAutoScroll 之后每隔 interval 毫秒翻到下一页，最后一页之后回到第一页。
 */
public class AutoScrollViewPager extends ViewPager {

    public boolean setMargin = true;
    protected TmlElement element;
    private long interval = 3000;
    private boolean autoScroll = false;

    /**
     * With 3 pages, item 2 gives next 3, which is not below count, so the pager jumps to 0 without
     * animation; items 0 and 1 animate forward. Fewer than two pages only reschedules the task.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next >= adapter.getCount() ? 0 : next, next < adapter.getCount());
            }
            if (autoScroll) {
                postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, TmlElement element) {
        super(context);
        this.element = element;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Removing first keeps repeated calls from stacking several timers.
     */
    public void startAutoScroll() {
        autoScroll = true;
        removeCallbacks(scrollTask);
        postDelayed(scrollTask, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            removeCallbacks(scrollTask);
            postDelayed(scrollTask, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
