/*
 * Covers list and datalist boxes, whose rows come from script calls such as setData, appendData
 * and deleteByIndex. Tests reach the ListView inside the box's pull-to-refresh wrapper, click,
 * swipe or scroll it, and compare what the page's select, draw and selectBtn handlers passed to
 * out(). Adapter positions count header views, so clicked positions run one ahead of the data
 * index the script reports. rowTexts walks the visible rows and collects label values to check the
 * order the rows are shown in.
 */
package cn.valbetor.tiny.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
public class UiListTest {

    /**
     * A 400 px tall list with 40 px labels shows about ten rows at once, fewer than the 30 rows
     * the scroll test loads.
     */
    private static final String CSS = "#lst { width: 300; height: 400; } label { width: 300; height: 40; }";
    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    private ListView listView() {
        // DataList keeps its rows in the ListView held by its refresh wrapper; getRefreshableView
        // returns that ListView.
        return ((DataList) page.box("lst")).refreshListView.getRefreshableView();
    }

    @Test
    public void listRowsFollowScriptDataAndSelectReachesTheScript() throws Exception {
        page = UiPages.open("<list id=\"lst\"><template><label value=\"#name\"></label></template></list>", CSS,
                "var l = document.getElementById('lst');"
                        + "l.addEventListener('select', function(i, d){ out(i + ':' + d.name); });"
                        + "function fill(){ l.setData([{name:'a'},{name:'b'},{name:'c'}]); }");
        UiPages.eval("fill()");
        TestWaits.idle(500);
        ListView list = listView();
        // Header and footer views are entries in the adapter too, so they are subtracted to leave
        // only data rows.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Adapter position 2 is data index 1, row b, so the select handler receives index 1 with
        // its data and prints "1:b".
        list.performItemClick(null, 2, 2);
        TestWaits.idle(300);
        assertEquals("1:b", page.out());

        // Deleting a and appending d and e leaves b, c, d, e; b moves to index 0, so position 1
        // now reports "0:b".
        UiPages.eval("l.deleteByIndex(0); l.appendData([{name:'d'},{name:'e'}]);");
        TestWaits.idle(500);
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.performItemClick(null, 1, 1);
        TestWaits.idle(300);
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
        TestWaits.idle(500);
        ListView list = listView();
        // Two section heads plus three data rows give five entries; position 5 lands on b1,
        // reported as index 0 within section 1.
        assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        list.performItemClick(null, 5, 5);
        TestWaits.idle(300);
        assertEquals("0:b1:1", page.out());
    }

    /** The label values of the rows on screen, in order. */
    private String rowTexts() {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < listView().getChildCount(); i++) labels(listView().getChildAt(i), texts);
        return texts.toString();
    }

    /**
     * Appends the value of every label element box in the subtree, depth-first, each followed by a
     * comma.
     */
    private static void labels(View view, StringBuilder texts) {
        if (view instanceof Box && ((Box) view).getElement() != null
                && "label".equals(((Box) view).getElement().getNodeName())) {
            texts.append(((Box) view).getElement().getAttribute("value")).append(',');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labels(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void datalistRowsStayInTheirSectionThroughAppendAndDelete() throws Exception {
        // sec builds a section with an id and a title of the form "<id> $1"; the expected output
        // shows "$1" kept as literal text.
        page = UiPages.open("<datalist id=\"lst\"><section><label value=\"#title\"></label></section>"
                        + "<template><label value=\"#name\"></label></template></datalist>", CSS,
                "var l = document.getElementById('lst');"
                        + "function sec(id, names){ return {section:{id:id, title:id + ' $1'},"
                        + " data:names.map(function(n){ return {name:n}; })}; }");
        UiPages.eval("l.setData([sec('A', ['a1', 'a2']), sec('B', ['b1'])])");
        TestWaits.idle(500);
        // Appending a section whose id is already present puts a3 under the existing A heading;
        // deleteByIndex(0) then removes a1, and a4 joins A again, so only one A heading appears.
        UiPages.eval("l.appendData([sec('A', ['a3'])])");
        TestWaits.idle(300);
        UiPages.eval("l.deleteByIndex(0)");
        TestWaits.idle(300);
        UiPages.eval("l.appendData([sec('A', ['a4'])])");
        TestWaits.idle(500);
        assertEquals("A $1,a2,a3,a4,B $1,b1,", rowTexts());
    }

    @Test
    public void everyDatalistHeadShowsItsChildren() throws Exception {
        page = UiPages.open("<datalist id=\"lst\"><listHead><label value=\"h1\"></label></listHead>"
                        + "<listHead><label value=\"h2\"></label></listHead>"
                        + "<template><label value=\"#name\"></label></template></datalist>", CSS,
                "var l = document.getElementById('lst');");
        UiPages.eval("l.setData([{name:'a'}])");
        TestWaits.idle(500);
        // Both heads are shown, h2 before h1, ahead of the data row a.
        assertEquals("h2,h1,a,", rowTexts());
    }

    @Test
    public void rowsDrawnJustBeforeARefillStillReachTheDrawHandler() throws Exception {
        page = UiPages.open("<list id=\"lst\"><template><label value=\"#name\"></label></template></list>", CSS,
                "var l = document.getElementById('lst'); var n = 0;"
                        + "l.addEventListener('draw', function(i, d){ n++; out(n + ':' + d.name); });");
        UiPages.eval("l.setData([{name:'a'},{name:'b'}])");
        TestWaits.idle(100);
        UiPages.eval("l.setData([{name:'c'},{name:'d'}])");
        // The second setData follows the first after only 100 ms; the long wait lets every pending
        // draw reach the handler, and the last one must be for d.
        TestWaits.idle(1000);
        // The out text is the failure message, so a failure shows what the draw handler produced.
        assertTrue(page.out(), page.out().endsWith(":d"));
    }

    @Test
    public void swipedRowButtonReachesTheScript() throws Exception {
        page = UiPages.open("<list id=\"lst\"><template><label value=\"#name\"></label></template></list>", CSS,
                "var l = document.getElementById('lst');"
                        + "l.addEventListener('selectBtn', function(i, d, b){ out(i + ':' + d.name + ':' + b); });"
                        + "function fill(){ l.setData([{name:'a'},{name:'b'}]);"
                        + " l.setRightBtn([{title:'Del', bgColor:'#ff0000', focusBgColor:'#aa0000', titleColor:'#ffffff',"
                        + " width:60, titleSize:14}]); }");
        UiPages.eval("fill()");
        TestWaits.idle(500);
        ListView list = listView();
        // getChildAt counts only the rows on screen, so the header count plus data index 1 is
        // shifted by the first visible position.
        View row = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 250 to x 100 through the middle of row b opens its right-hand
        // button menu.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, y, 0));
        TestWaits.idle(100);
        ViewGroup frame = (ViewGroup) list.getParent();
        // The opened menu is the last child of the list's parent frame, and its first child is the
        // Del button.
        ViewGroup menu = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        TextView button = (TextView) menu.getChildAt(0);
        assertEquals("Del", button.getText().toString());
        button.performClick();
        TestWaits.idle(500);
        // selectBtn receives the row index, its data and the button index, giving "1:b:0".
        assertEquals("1:b:0", page.out());
    }

    @Test
    public void scrollToYBringsTheRowToTheTop() throws Exception {
        page = UiPages.open("<list id=\"lst\"><template><label value=\"#name\"></label></template></list>", CSS,
                "var l = document.getElementById('lst');"
                        + "function fill(){ var d = []; for (var i = 0; i < 30; i++) d.push({name:'r' + i}); l.setData(d); }");
        UiPages.eval("fill()");
        TestWaits.idle(500);
        UiPages.eval("l.scrollToY(12, false)");
        TestWaits.idle(300);
        // Thirty rows leave enough below position 12 for it to reach the top of the 400 px list.
        assertEquals(12, listView().getFirstVisiblePosition());
    }
}
