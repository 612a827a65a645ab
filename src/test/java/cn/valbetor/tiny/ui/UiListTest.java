package cn.valbetor.tiny.ui;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UiListTest {

    private static final String CSS = "#lst { width: 300; height: 400; } label { width: 300; height: 40; }";
    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    private ListView listView() {
        return ((DataList) page.box("lst")).refreshListView.getRefreshableView();
    }

    @Test
    public void listRowsFollowScriptDataAndSelectReachesTheScript() throws Exception {
        page = UiPages.open("<list id=\"lst\"><template><label value=\"#name\"></label></template></list>", CSS,
                "var l = document.getElementById('lst');"
                        + "l.addEventListener('select', function(i, d){ out(i + ':' + d.name); });"
                        + "function fill(){ l.setData([{name:'a'},{name:'b'},{name:'c'}]); }");
        UiPages.eval("fill()");
        UiPages.idle(500);
        ListView list = listView();
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.performItemClick(null, 2, 2);
        UiPages.idle(300);
        assertEquals("1:b", page.out());

        UiPages.eval("l.deleteByIndex(0); l.appendData([{name:'d'},{name:'e'}]);");
        UiPages.idle(500);
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.performItemClick(null, 1, 1);
        UiPages.idle(300);
        assertEquals("0:b", page.out());
    }

    @Test
    public void datalistSectionsGroupTheRowsAndSelectGivesTheSection() throws Exception {
        page = UiPages.open("<datalist id=\"lst\"><section><label value=\"#title\"></label></section>"
                        + "<template><label value=\"#name\"></label></template></datalist>", CSS,
                "var l = document.getElementById('lst');"
                        + "l.addEventListener('select', function(i, d, s){ out(i + ':' + d.name + ':' + s); });"
                        + "function fill(){ l.setData([{section:{title:'A'}, data:[{name:'a1'},{name:'a2'}]},"
                        + " {section:{title:'B'}, data:[{name:'b1'}]}]); }");
        UiPages.eval("fill()");
        UiPages.idle(500);
        ListView list = listView();
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.performItemClick(null, 5, 5);
        UiPages.idle(300);
        assertEquals("0:b1:1", page.out());
    }
}
