/*
 * Checks box layout, group taps and script animations through UiPages, which opens a page built
 * from markup, a stylesheet and optional script. Each test opens one page, looks up boxes and
 * elements by id, and reads the text the page last passed to out. The @After method closes any
 * page a test opened.
 */
package cn.valbetor.tiny.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
public class UiBoxTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void dividingBoxesShareTheirSpace() throws Exception {
        // vb is 300 high and fixed asks for 100, which is a third. top and rest set no height, and
        // they are expected to split the remaining space equally, each also a third of vb.
        page = UiPages.open("<vbox id=\"vb\"><div id=\"top\"></div><div id=\"fixed\"></div><div id=\"rest\"></div></vbox>"
                        + "<hbox id=\"hb\"><div id=\"left\"></div><div id=\"right\"></div></hbox>",
                "#vb { width: 300; height: 300; } #fixed { height: 100; } #top { width: 300; } #rest { width: 300; }"
                        + " #hb { height: 50; } #left { width: 100; height: 50; } #right { width: 120; height: 50; }", null);
        Box vb = page.box("vb");
        Box top = page.box("top"), fixed = page.box("fixed"), rest = page.box("rest");
        assertEquals(vb.getHeight() / 3, fixed.getHeight());
        assertEquals(vb.getHeight() / 3, top.getHeight());
        assertEquals(top.getHeight(), rest.getHeight());
        // The three children are stacked in markup order without overlapping.
        assertTrue(top.getBottom() <= fixed.getTop() && fixed.getBottom() <= rest.getTop());
        // In the hbox, right is expected to start exactly where left ends.
        assertEquals(page.box("left").getRight(), page.box("right").getLeft());
    }

    @Test
    public void groupTapReachesThePageScript() throws Exception {
        page = UiPages.open("<group id=\"g\" onclick=\"out('group tapped')\"><label id=\"in\" value=\"inside\"></label></group>",
                "#g { width: 300; height: 80; } #in { width: 200; height: 40; }", null);
        assertTrue(page.box("g") instanceof GroupBox);
        // The tap lands on the group that holds a label, and the group's onclick is expected to
        // run, so page.out gives its text.
        UiPages.tap(page.box("g"));
        assertEquals("group tapped", page.out());
    }

    @Test
    public void scriptAnimationRunsAndKeepsItsEndState() throws Exception {
        // The animation takes alpha from 1 to 0.5 over 300 ms. The callback is expected to be
        // called with true at the start and false at the end, and seen keeps both values in order.
        page = UiPages.open("<div id=\"mv\"></div>", "#mv { width: 50; height: 50; }",
                "var m = document.getElementById('mv'), seen = [];"
                        + "function go(){ m.addAnimation('alpha', 1, 0.5, 300);"
                        + " m.startAnimationsCallback(function(running){ seen.push(running); out(seen.join(',')); }); }");
        UiPages.eval("go()");
        // One second of looper time covers the whole 300 ms animation.
        TestWaits.idle(1000);
        assertEquals("true,false", page.out());
        // The end value is kept both on the widget's alpha and in the element's opacity style.
        assertEquals(0.5f, page.box("mv").getAlpha(), 0.01f);
        assertEquals(0.5f, ((Number) page.el("mv").getStyle("opacity")).floatValue(), 0.01f);
    }
}
