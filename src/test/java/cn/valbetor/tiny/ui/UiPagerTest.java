/*
 * Drives the two paging widgets through UiPages: a three-page pager that turns on its own timer
 * and can be set from script, and a paging flipper that follows a swipe. Each test reads Android
 * view state (current item, displayed child) and the page output, which the 'paged' listener
 * writes through out().
 */
package cn.valbetor.tiny.ui;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
public class UiPagerTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        // page stays null when open throws, so close runs only for a page that opened.
        if (page != null) page.close();
    }

    @Test
    public void pagerTurnsByItselfAndByScriptAndReportsThePage() throws Exception {
        page = UiPages.open("<pager id=\"pg\" time=\"1\"><div id=\"p0\"></div><div id=\"p1\"></div><div id=\"p2\"></div></pager>",
                "#pg { width: 300; height: 200; } div { width: 300; height: 200; }",
                "document.getElementById('pg').addEventListener('paged', function(i){ out('page ' + i); });");
        // The pager box holds the view pager as its first child, and the cast requires it to be
        // the auto-scrolling kind.
        final AutoScrollViewPager pager = (AutoScrollViewPager) ((ViewPager) ((Pager) page.box("pg")).getChildAt(0));
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(page.box("p0").isAttachedToWindow());
        int first = pager.getCurrentItem();
        // Waits on the timer (time="1") rather than a fixed delay.
        TestWaits.waitFor(() -> pager.getCurrentItem() != first);
        // With three pages the turn wraps, so a first page of 2 gives a next page of 0.
        int next = (first + 1) % 3;
        assertEquals(next, pager.getCurrentItem());
        TestWaits.waitFor(() -> page.out().equals("page " + next));

        // Setting currentPage to the starting index must move the view back, and the 100 ms idle
        // lets that change apply.
        UiPages.eval("document.getElementById('pg').setAttribute('currentPage', '" + first + "')");
        TestWaits.idle(100);
        assertEquals(first, pager.getCurrentItem());
    }

    @Test
    public void pagingFollowsASwipeAndReportsThePage() throws Exception {
        page = UiPages.open("<paging id=\"pf\"><div id=\"f0\"></div><div id=\"f1\"></div></paging>",
                "#pf { width: 300; height: 200; } div { width: 300; height: 200; }",
                "document.getElementById('pf').addEventListener('paged', function(i){ out('paged ' + i); });");
        ViewFlipper flipper = (ViewFlipper) page.box("f0").getParent();
        assertEquals(0, flipper.getDisplayedChild());
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 250 to x 50 over 60 ms covers 200 px of a 300 px wide flipper,
        // which must count as a swipe to the next child.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 100, 0));
        // The 300 ms idle gives the flip and the paged event time to finish before the asserts.
        TestWaits.idle(300);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("paged 1", page.out());
    }
}
