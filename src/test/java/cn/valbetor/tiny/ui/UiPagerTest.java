package cn.valbetor.tiny.ui;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiPagerTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void pagerTurnsByItselfAndByScriptAndReportsThePage() throws Exception {
        page = UiPages.open("<pager id=\"pg\" time=\"1\"><div id=\"p0\"></div><div id=\"p1\"></div><div id=\"p2\"></div></pager>",
                "#pg { width: 300; height: 200; } div { width: 300; height: 200; }",
                "document.getElementById('pg').addEventListener('paged', function(i){ out('page ' + i); });");
        final AutoScrollViewPager pager = (AutoScrollViewPager) ((ViewPager) ((Pager) page.box("pg")).getChildAt(0));
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(page.box("p0").isAttachedToWindow());
        int first = pager.getCurrentItem();
        UiPages.waitFor(() -> pager.getCurrentItem() != first);
        int next = (first + 1) % 3;
        assertEquals(next, pager.getCurrentItem());
        UiPages.waitFor(() -> page.out().equals("page " + next));

        UiPages.eval("document.getElementById('pg').setAttribute('currentPage', '" + first + "')");
        UiPages.idle(100);
        assertEquals(first, pager.getCurrentItem());
    }
}
