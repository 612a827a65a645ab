/*
 * Checks list elements built from a template in a page. A downward drag on the pull-to-refresh
 * list must fire its script's top listener, and a datalist must carry a side bar.
 */
package cn.valbetor.embed;

import android.app.Activity;
import android.view.View;

import com.handmark.pulltorefresh.library.ListSideBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Pull-to-refresh lists: a pull past the header raises the page's top event; datalists get a side bar. */
@RunWith(RobolectricTestRunner.class)
public class EmbedListTest {

    @Test
    public void pullingTheListDownRaisesTop() throws Exception {
        Activity a = EmbedPages.open(
                "<list id=\"l1\" style=\"width:300px;height:400px\"><template><label value=\"#name\" style=\"width:300px;height:40px\"></label></template></list>",
                "function start(){ var l = document.getElementById('l1');"
                        + " l.addEventListener('top', function(){ out('top'); });"
                        + " l.setData([{name:'a'},{name:'b'}]); }");
        PullToRefreshListView list = EmbedPages.child(EmbedPages.box(a, "l1"), PullToRefreshListView.class);
        assertNotNull(list);
        // A drag from y 20 to 380 in 30 steps pulls well past the top of the 400 px list; a
        // further second of clock time lets the event reach the script before out is read.
        EmbedPages.drag(a, list, 150, 20, 150, 380, 30);
        EmbedPages.idle(a, 1000);
        assertEquals("top", EmbedPages.out(a));
    }

    @Test
    public void datalistHasAnIndexBar() throws Exception {
        Activity a = EmbedPages.open(
                "<datalist id=\"d1\" style=\"width:300px;height:400px\"><template><label value=\"#name\" style=\"width:300px;height:40px\"></label></template></datalist>",
                "function start(){ out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        // child searches depth-first and returns null when no side bar exists, which assertNotNull
        // catches.
        View bar = EmbedPages.child(EmbedPages.box(a, "d1"), ListSideBar.class);
        assertNotNull(bar);
    }
}
