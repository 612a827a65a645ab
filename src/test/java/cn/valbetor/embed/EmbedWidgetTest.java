/*
 * Tests widgets declared with a widget tag: calendars, an indexed list and carousels. Each test
 * opens a page through EmbedPages.open whose start() script feeds data with setParam, setData or
 * setDayInfo and listens for select or paged. The test then inspects the widget's view tree or
 * triggers clicks, and reads what the script passed to out(). The private views and texts helpers
 * walk the tree depth-first so assertions can match everything shown as one string.
 */
package cn.valbetor.embed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valbetor.tiny.ui.Box;

import com.valbetor.tecalendarwidget.calendar.plus.CirclePointLabel;
import com.valbetor.tecalendarwidget.calendar.vertical.MonthCellDescriptor;
import com.valbetor.tedatalistwidget.SortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Widgets (calendars, indexed list, carousel) declared in a page, fed and answered by its script. */
@RunWith(RobolectricTestRunner.class)
public class EmbedWidgetTest {

    /**
     * Depth-first, parent before children and children in index order, so matches come out in tree
     * order; the root itself is included when it matches.
     */
    private static void views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        views(root, type, out);
        return out;
    }

    /** The texts of the TextViews and the values of the page's boxes under root. */
    private static String texts(View root) {
        // TextView texts come first, then the value attribute of each Box with an element, every
        // entry followed by '|', so tests can match a whole value such as "|10|" rather than part
        // of a longer one.
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, TextView.class)) sb.append(((TextView) v).getText()).append('|');
        for (View v : views(root, Box.class)) {
            if (((Box) v).getElement() != null) sb.append(((Box) v).getElement().getAttribute("value")).append('|');
        }
        return sb.toString();
    }

    @Test
    public void monthCalendarShowsDayItemsAndReportsAPick() throws Exception {
        // Data is keyed by today's date in yyyy-MM-dd, so the test relies on the widget's default
        // month containing today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Activity a = EmbedPages.open(
                "<widget type=\"CalendarPlusWidget\" id=\"cal\" style=\"width:350px;height:400px\">"
                        + "<param name=\"style\" value=\"weekLineHeight:60\"/></widget>",
                "function start(){ var c = document.getElementById('cal');"
                        + " c.addEventListener('select', function(d){ out(d.date); });"
                        + " c.setParam('data', [{date:'" + today + "', data:[{text:'Meeting', color:'#ff0000'}]}]); }");
        View cal = EmbedPages.box(a, "cal");
        View label = null;
        // getText returns a CharSequence, hence contentEquals; if several labels read Meeting, the
        // last one in tree order is kept.
        for (View v : views(cal, CirclePointLabel.class)) {
            if ("Meeting".contentEquals(((TextView) v).getText())) label = v;
        }
        // On failure the message lists every text shown. The label's grandparent is then clicked
        // as the day cell, and select must hand back today's date string.
        assertNotNull(texts(cal), label);
        ((View) label.getParent().getParent()).performClick();
        EmbedPages.idle(a, 200);
        assertEquals(today, EmbedPages.out(a));
    }

    @Test
    public void monthCalendarTakesATitleColourAloneAndReplacesDayInfo() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Activity a = EmbedPages.open(
                "<widget type=\"CalendarPlusWidget\" id=\"cal\" style=\"width:350px;height:400px\">"
                        + "<param name=\"style\" value=\"weekLineHeight:60;titleFontColor:#333333\"/></widget>",
                "function start(){ var c = document.getElementById('cal');"
                        + " c.setDayInfo('" + today + "', [{text:'Old'}]); c.setDayInfo('" + today + "', [{text:'New'}]); }");
        // Two setDayInfo calls for the same day must leave only the second list; titleFontColor is
        // given beside weekLineHeight with no other title setting.
        String shown = texts(EmbedPages.box(a, "cal"));
        assertTrue(shown, shown.contains("New|") && !shown.contains("Old|"));
    }

    @Test
    public void verticalCalendarShowsFestivalsAndDayInfo() throws Exception {
        // yyyy-M has no zero padding, matching the form the script uses; the script then sets
        // monthRange to its own fixed month, so the checks below do not depend on today.
        String thisMonth = new SimpleDateFormat("yyyy-M").format(new Date());
        Activity a = EmbedPages.open(
                "<widget type=\"VerticalCalendarWidget\" id=\"cal\" style=\"width:350px;height:500px\">"
                        + "<param name=\"style\" value=\"weekLineHeight:60\"/><param name=\"monthRange\" value=\"start:" + thisMonth + ";count:1\"/></widget>",
                "function start(){ var c = document.getElementById('cal');"
                        + " c.addEventListener('select', function(d){ out(d.date + ' ' + d.month); });"
                        + " c.setParam('monthRange', {start:'2026-2', count:'1'});"
                        + " c.setDayInfo('2026-2-10', {color:'#ffffff', backgroundColor:'#ff0000', tip:'Rest'}); }");
        View cal = EmbedPages.box(a, "cal");
        String shown = texts(cal);
        // Each day cell shows its label over its day number, separated by a newline; three
        // festival labels and the Rest tip from setDayInfo are checked against their day numbers.
        assertTrue(shown, shown.contains("除夕\n16") && shown.contains("春节\n17") && shown.contains("情人节\n14") && shown.contains("Rest\n10"));
        // Only cells of the shown month are matched, so spill-over days from neighbouring months
        // with the same number are skipped; day 10, which has info, must be selected, and day 20
        // is clicked.
        for (View v : views(cal, com.valbetor.tecalendarwidget.calendar.vertical.CalendarCellView.class)) {
            MonthCellDescriptor cell = (MonthCellDescriptor) v.getTag();
            if (cell != null && cell.isCurrentMonth() && cell.getValue() == 10) assertTrue(cell.isSelected());
            if (cell != null && cell.isCurrentMonth() && cell.getValue() == 20) v.performClick();
        }
        EmbedPages.idle(a, 200);
        // select reports the clicked date and the month number, both unpadded as the script wrote
        // them.
        assertEquals("2026-2-20 2", EmbedPages.out(a));
    }

    @Test
    public void verticalCalendarDayShowsItsNumberAgainOnceItsImageIsRemoved() throws Exception {
        // With festivals turned off, exactly one ImageView, the day's image, is expected.
        Activity a = EmbedPages.open(
                "<widget type=\"VerticalCalendarWidget\" id=\"cal\" style=\"width:350px;height:500px\">"
                        + "<param name=\"style\" value=\"weekLineHeight:60;showFestival:false\"/><param name=\"monthRange\" value=\"start:2026-2;count:1\"/></widget>",
                "function start(){ document.getElementById('cal').setDayInfo('2026-2-10', {image:'file:///day.png'}); }");
        View cal = EmbedPages.box(a, "cal");
        assertEquals(1, views(cal, ImageView.class).size());
        ((cn.valbetor.tiny.ui.embed.Widget) cal).removeDayInfo("2026-2-10");
        // removeDayInfo is called from Java on the Widget just above; 300 ms lets the view rebuild
        // before the image count and the bare "|10|" text are checked.
        EmbedPages.idle(a, 300);
        assertEquals(0, views(cal, ImageView.class).size());
        assertTrue(texts(cal), texts(cal).contains("|10|"));
    }

    @Test
    public void indexedListSortsFiltersAndReportsAPick() throws Exception {
        // Mixed Latin and Chinese names; Latin names sort under their first letter and the Chinese
        // ones under the initial of their pinyin, as the expected order shows.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" style=\"width:300px;height:400px\"></widget>",
                "function start(){ var d = document.getElementById('dl');"
                        + " d.addEventListener('select', function(name){ out(name); });"
                        + " d.setParam('data', ['张三', 'Bob', '李四', 'Alice']); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SortModel m = (SortModel) list.getAdapter().getItem(i);
            order.append(m.getSortLetters()).append(m.getName()).append(' ');
        }
        assertEquals("AAlice BBob L李四 Z张三 ", order.toString());
        // Position 2 in the sorted list is the row with sort letter L, so its name is what select
        // passes to out.
        list.performItemClick(list.getChildAt(2), 2, 2);
        EmbedPages.idle(a, 200);
        assertEquals("李四", EmbedPages.out(a));
        // search matches the pinyin spelling, so "zhang" leaves only the Z row.
        EmbedPages.idle(a, 100);
        cn.valbetor.tiny.ui.embed.Widget widget = (cn.valbetor.tiny.ui.embed.Widget) EmbedPages.box(a, "dl");
        widget.search("zhang");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void indexedListFilesAnEmptyNameUnderHash() throws Exception {
        // An empty name gets the sort letter "#" and sorts after the lettered Bob row, at index 1.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" style=\"width:300px;height:400px\"></widget>",
                "function start(){ document.getElementById('dl').setParam('data', ['Bob', '']); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("#", ((SortModel) list.getAdapter().getItem(1)).getSortLetters());
    }

    @Test
    public void indexedListSendsTheTappedRowsObject() throws Exception {
        // dataType obj makes select pass the row's object; sorted by name, Alice is at 0 and Bob
        // at 1, so tapping position 1 sends id 1.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" dataType=\"obj\" style=\"width:300px;height:400px\"></widget>",
                "function start(){ var d = document.getElementById('dl');"
                        + " d.addEventListener('select', function(o){ out(o.id); });"
                        + " d.setParam('data', [{name:'Bob', id:1}, {name:'Alice', id:2}]); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        list.performItemClick(list.getChildAt(1), 1, 1);
        EmbedPages.idle(a, 200);
        assertEquals("1", EmbedPages.out(a));
    }

    @Test
    public void indexedListRowsKeepTheirOwnFieldsAndSendJson() throws Exception {
        // With cellStyle1 the rows are objects and select sends a JSON string. Sorted by mainMsg,
        // Bob sits at 0 and the quoted message at 1, so tapping 1 must bring the embedded quotes
        // back intact through JSON.parse.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" style=\"width:300px;height:400px\">"
                        + "<param name=\"cellStyle\" value=\"cellStyle1\"/></widget>",
                "function start(){ var d = document.getElementById('dl');"
                        + " d.addEventListener('select', function(s){ out(JSON.parse(s).mainMsg); });"
                        + " d.setParam('data', [{mainMsg:'Say \"hi\"', mainDes:'Friend'}, {mainMsg:'Bob'}]); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        // getCustNameType stays null for a row that sets no such field.
        assertEquals(null, ((SortModel) list.getAdapter().getItem(0)).getCustNameType());
        list.performItemClick(list.getChildAt(1), 1, 1);
        EmbedPages.idle(a, 200);
        assertEquals("Say \"hi\"", EmbedPages.out(a));
    }

    @Test
    public void indexedListKeepsItsCellStyleBesideAPlainList() throws Exception {
        // Two datalists on one page: feeding the plain one plain strings must not change dl, whose
        // tap on position 1 still sends the JSON of Bob.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" style=\"width:300px;height:200px\">"
                        + "<param name=\"cellStyle\" value=\"cellStyle1\"/></widget>"
                        + "<widget type=\"DatalistWidget\" id=\"plain\" style=\"width:300px;height:200px\"></widget>",
                "function start(){ var d = document.getElementById('dl');"
                        + " d.addEventListener('select', function(s){ out(JSON.parse(s).mainMsg); });"
                        + " d.setParam('data', [{mainMsg:'Ann'}, {mainMsg:'Bob'}]);"
                        + " document.getElementById('plain').setParam('data', ['Cat']); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        list.performItemClick(list.getChildAt(1), 1, 1);
        EmbedPages.idle(a, 200);
        assertEquals("Bob", EmbedPages.out(a));
    }

    @Test
    public void indexedListKeepsEachGroupTogether() throws Exception {
        // The param value is given as cellStyle:cellStyle3. Rows are grouped by their group field,
        // which becomes the sort letters, while getCustName holds mainMsg, so Staff comes before
        // VIP and the two VIP rows stay adjacent.
        Activity a = EmbedPages.open(
                "<widget type=\"DatalistWidget\" id=\"dl\" style=\"width:300px;height:400px\">"
                        + "<param name=\"cellStyle\" value=\"cellStyle:cellStyle3\"/></widget>",
                "function start(){ document.getElementById('dl').setParam('data',"
                        + " [{mainMsg:'Ann', group:'VIP'}, {mainMsg:'Ben', group:'Staff'}, {mainMsg:'Cat', group:'VIP'}]); }");
        ListView list = EmbedPages.child(EmbedPages.box(a, "dl"), ListView.class);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SortModel m = (SortModel) list.getAdapter().getItem(i);
            order.append(m.getSortLetters()).append(m.getCustName()).append(' ');
        }
        assertEquals("StaffBen VIPAnn VIPCat ", order.toString());
    }

    @Test
    public void carouselBuildsPagesFromItsTemplateAndReportsPaging() throws Exception {
        // One page per item is built from the template with #title filled in; setCurrentPage(2,
        // false) moves to the third page, and paged reports index 2.
        Activity a = EmbedPages.open(
                "<widget type=\"PagerWidget\" id=\"pg\" style=\"width:300px;height:200px\">"
                        + "<template><label value=\"#title\" style=\"width:300px;height:200px\"></label></template></widget>",
                "function start(){ var p = document.getElementById('pg');"
                        + " p.addEventListener('paged', function(i){ out('paged ' + i); });"
                        + " p.setData([{title:'First'},{title:'Second'},{title:'Third'}]);"
                        + " p.setCurrentPage(2, false); }");
        EmbedPages.idle(a, 500);
        assertEquals("paged 2", EmbedPages.out(a));
        String shown = texts(EmbedPages.box(a, "pg"));
        assertTrue(shown, shown.contains("Third"));
    }

    @Test
    public void carouselCopiesADollarSignFromTheData() throws Exception {
        // A dollar sign in a data value must reach the label unchanged.
        Activity a = EmbedPages.open(
                "<widget type=\"PagerWidget\" id=\"pg\" style=\"width:300px;height:200px\">"
                        + "<template><label value=\"#title\" style=\"width:300px;height:200px\"></label></template></widget>",
                "function start(){ document.getElementById('pg').setData([{title:'Costs $5'},{title:'Free'}]); }");
        EmbedPages.idle(a, 500);
        String shown = texts(EmbedPages.box(a, "pg"));
        assertTrue(shown, shown.contains("Costs $5") && shown.contains("Free"));
    }

    @Test
    public void autofitCarouselsPageAndReplaceTheirPages() throws Exception {
        // ap has two templates and yp one; yp receives two setData calls, and the second, with two
        // items, must replace the first.
        String label = "<label value=\"#title\" style=\"width:200px;height:100px\"></label>";
        Activity a = EmbedPages.open(
                "<widget type=\"AutofitPagerWidget\" id=\"ap\" style=\"width:300px;height:150px\">"
                        + "<template>" + label + "</template><template>" + label + "</template></widget>"
                        + "<widget type=\"YHTAutofitPagerWidget\" id=\"yp\" style=\"width:300px;height:150px\">"
                        + "<template>" + label + "</template></widget>",
                "function start(){ var ap = document.getElementById('ap');"
                        + " ap.addEventListener('paged', function(i){ out('paged ' + i); });"
                        + " ap.setData([{title:'First'},{title:'Second'},{title:'Third'}]);"
                        + " ap.setCurrentPage(2, false);"
                        + " var yp = document.getElementById('yp');"
                        + " yp.setData([{title:'One'},{title:'Two'},{title:'Three'}]);"
                        + " yp.setData([{title:'Four'},{title:'Five'}]); }");
        // 500 ms lets both carousels build their pages before paged and the shown texts are read.
        EmbedPages.idle(a, 500);
        assertEquals("paged 2", EmbedPages.out(a));
        String shown = texts(EmbedPages.box(a, "yp"));
        assertTrue(shown, shown.contains("Five") && !shown.contains("Three"));
        // The template holds its own label and the two current pages; the three old ones are gone.
        cn.valbetor.tiny.tml.dom.Node template = (cn.valbetor.tiny.tml.dom.Node) EmbedPages.box(a, "yp").getElement().getElementsByTagName("template").get(0);
        assertEquals(3, template.getChildNodes().size());
    }

    @Test
    public void autofitCarouselWithOneTemplateShowsEveryItem() throws Exception {
        // With a single template, every item must be shown, including the one with a dollar sign.
        Activity a = EmbedPages.open(
                "<widget type=\"AutofitPagerWidget\" id=\"ap\" style=\"width:300px;height:150px\">"
                        + "<template><label value=\"#title\" style=\"width:200px;height:100px\"></label></template></widget>",
                "function start(){ document.getElementById('ap').setData([{title:'First'},{title:'Costs $5'},{title:'Third'}]); }");
        EmbedPages.idle(a, 500);
        String shown = texts(EmbedPages.box(a, "ap"));
        assertTrue(shown, shown.contains("First") && shown.contains("Costs $5") && shown.contains("Third"));
    }
}
