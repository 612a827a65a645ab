/*
 * Loads TML pages into the running app through TmlTestApp and checks the DOM elements, widgets,
 * styles, includes and script handlers that result. Most tests serve a map from path to text, call
 * load, and look up elements by id. The include tests instead run IncludeReplacer on a string
 * against the app's assets. The fixed xhdpi qualifier gives the same density on every run, and the
 * style heights below depend on it. tearDown shuts the server down only when a test created an
 * app.
 */
package cn.valbetor.tiny.tml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import cn.valbetor.tiny.tml.parser.IncludeReplacer;
import cn.valbetor.tiny.ui.Label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Pages loaded the way the app loads them, read back as elements and widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmlPageTest {
    TmlTestApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.close();
    }

    /**
     * Gives "id=ElementClass/WidgetClass" for each id, separated by spaces, with '-' for an
     * element that has no renderable. A label, for example, gives "label=LabelElement/Label". An
     * unknown id makes el return null, and this then throws.
     */
    static String kinds(TmlDocument doc, String... ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            TmlElement e = TmlTestApp.el(doc, id);
            sb.append(id).append('=').append(e.getClass().getSimpleName()).append('/')
                    .append(e.getRenderable() == null ? "-" : e.getRenderable().getClass().getSimpleName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void eachTagBuildsItsElementAndWidget() throws Exception {
        Map<String, String> files = new HashMap<>();
        // One page holds every tag under test. The include fetches part.tml from the same server,
        // and the embed takes its QR content from the code param.
        files.put("/p.tml", "<tml><head id=\"h\"></head><body id=\"body\">"
                + "<div id=\"div\"><label id=\"label\">L</label><button id=\"button\">B</button></div>"
                + "<span id=\"span\"><text id=\"text\">t<a id=\"a\" href=\"x\">a</a><font id=\"font\">f</font></text></span>"
                + "<hbox id=\"hbox\"><input id=\"input\" value=\"v\"/><date id=\"date\"/></hbox>"
                + "<vbox id=\"vbox\"><vpanel id=\"vpanel\"></vpanel><hpanel id=\"hpanel\"></hpanel><group id=\"group\"></group></vbox>"
                + "<form id=\"form\"><switch id=\"switch\" value=\"1\"/><checkbox id=\"checkbox\"/><textarea id=\"textarea\"/>"
                + "<select id=\"select\"><option id=\"option\" value=\"1\">one</option></select></form>"
                + "<iframe id=\"iframe\"></iframe><include url=\"part.tml\"/>"
                + "<embed id=\"embed\" classid=\"TEQRCode\"><param name=\"code\" value=\"hello\"/></embed>"
                + "</body></tml>");
        files.put("/part.tml", "<label id=\"inc\">I</label>");
        app = new TmlTestApp(files);
        TmlDocument doc = app.load("/p.tml");
        // Elements with no box of their own, such as head, a, font and option, show '-' after the
        // slash.
        assertEquals("h=HeadElement/- body=BodyElement/LinearBox div=DivElement/VSBox label=LabelElement/Label "
                        + "button=ButtonElement/Button span=PlainElement/HSBox text=RcTextElement/RcText "
                        + "a=AnchorElement/- font=FontElement/-",
                kinds(doc, "h", "body", "div", "label", "button", "span", "text", "a", "font"));
        assertEquals("hbox=BlockElement/HDivideBox input=InputElement/Input date=DateElement/Date "
                        + "vbox=LayoutContainerElement/VDivideBox vpanel=VPanelElement/VPanelBox "
                        + "hpanel=SimpleElement/HPanelBox group=GroupBoxElement/GroupBox",
                kinds(doc, "hbox", "input", "date", "vbox", "vpanel", "hpanel", "group"));
        assertEquals("form=FormElement/VSBox switch=SwitchElement/Switch checkbox=CheckboxElement/CheckBox "
                        + "textarea=TextAreaElement/TextArea select=SelectElement/Select option=OptionElement/- "
                        + "iframe=IframeElement/TmlPanel",
                kinds(doc, "form", "switch", "checkbox", "textarea", "select", "option", "iframe"));
        // the include was expanded from the server, and the embed got its param
        assertEquals("inc=LabelElement/Label embed=EmbedElement/TEQRCode", kinds(doc, "inc", "embed"));
        // The QR widget is a ViewGroup. Its ImageView child is found by scanning, and a drawable
        // on that child shows the code was drawn from the param.
        ViewGroup qr = TmlTestApp.el(doc, "embed").getRenderable();
        ImageView image = null;
        for (int i = 0; i < qr.getChildCount(); i++) {
            if (qr.getChildAt(i) instanceof ImageView) image = (ImageView) qr.getChildAt(i);
        }
        assertNotNull(image.getDrawable());
    }

    @Test
    public void includeOfALocalPageReadsItsAsset() throws Exception {
        // TinyContext passes the page's folder as base, here that of file:///tml/x.tml
        String out = new IncludeReplacer("<tml><include url=\"home.tml\"/></tml>",
                RuntimeEnvironment.getApplication(), "/tml").replace();
        // The include tag is replaced by the asset's markup, so the result begins with the outer
        // tml tag followed by the asset's own tml root.
        assertTrue(out, out.startsWith("<tml><tml>") && out.contains("Hello Tiny"));
    }

    @Test
    public void includeThatIsMissingOrUnclosedEndsTheExpansion() throws Exception {
        String out = new IncludeReplacer("<tml><include url=\"none.tml\"/></tml>",
                RuntimeEnvironment.getApplication(), "/tml").replace();
        // A missing asset makes the include disappear, with nothing put in place of the tag.
        assertEquals("<tml></tml>", out);
        // This include has neither "/>" nor an end tag.
        final IncludeReplacer unclosed = new IncludeReplacer("<tml><include url=\"home.tml\"></tml>",
                RuntimeEnvironment.getApplication(), "/tml");
        final Exception[] refused = new Exception[1];
        // replace runs on a separate thread, joined for at most ten seconds, so a scan that never
        // ends cannot hang the test. The daemon flag stops such a thread from keeping the JVM
        // alive.
        Thread run = new Thread(new Runnable() {
            public void run() {
                try {
                    unclosed.replace();
                } catch (Exception e) {
                    refused[0] = e;
                }
            }
        });
        run.setDaemon(true);
        run.start();
        run.join(10000);
        // The test needs replace to throw within that time. A thread still running, or one that
        // returns normally, leaves refused[0] null and fails here.
        assertNotNull("an unclosed include is refused, not scanned forever", refused[0]);
    }

    @Test
    public void scriptAndEventsWorkOnTheDom() throws Exception {
        Map<String, String> files = new HashMap<>();
        // The page pulls p.js and p.css from the same server. The script sets the label's value on
        // load, and add() inserts a label with class big at the end of the body.
        files.put("/p.tml", "<tml><head><script src=\"p.js\"></script><style href=\"p.css\"></style></head><body id=\"body\">"
                + "<label id=\"l\">start</label>"
                + "<button id=\"b\" onclick=\"add()\">Go</button>"
                + "<paging id=\"pg\" onpaged=\"document.getElementById('l').setAttribute('value','paged')\">"
                + "<div id=\"p0\"></div><div id=\"p1\"></div></paging>"
                + "</body></tml>");
        files.put("/p.css", ".big{height:25;}");
        files.put("/p.js", "document.getElementById('l').setAttribute('value', 'from script');\n"
                + "function add() { document.getElementById('body').insertInnerTML('down', '<label id=\"n\" class=\"big\">new</label>'); }");
        app = new TmlTestApp(files);
        TmlDocument doc = app.load("/p.tml");
        Label label = (Label) TmlTestApp.el(doc, "l").getRenderable();
        assertEquals("from script", label.getValue());

        // a click runs the onclick script, which inserts styled TML into the body
        TmlTestApp.el(doc, "b").onClick(null);
        for (int i = 0; i < 20 && doc.getElementById("n") == null; i++) TmlTestApp.idle();
        TmlElement added = TmlTestApp.el(doc, "n");
        assertTrue(added.getRenderable() instanceof Label);
        assertSame(TmlTestApp.el(doc, "body").getRenderable(), added.getRenderable().getParent());
        // The class sets height 25, which is expected as 50 here: 25 times the density of 2 for
        // xhdpi.
        assertEquals(50f, added.getRenderState().getHeight().value, 0.01);

        // removing it drops both the node and its box
        TmlTestApp.el(doc, "body").removeChild("n");
        assertNull(doc.getElementById("n"));
        assertNull(added.getRenderable().getParent());

        // a page change fires the onpaged handler
        TmlTestApp.el(doc, "pg").setAttribute("currentpage", "1");
        for (int i = 0; i < 20 && !"paged".equals(label.getValue()); i++) TmlTestApp.idle();
        assertEquals("paged", label.getValue());
    }

    @Test
    public void insertingTheSameStructureAgainGivesEachChildItsOwnStyle() throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("/p.tml", "<tml><head><style href=\"p.css\"></style></head><body id=\"body\"></body></tml>");
        // Heights of 10 and 30 are expected to become 20 and 60 at density 2.
        files.put("/p.css", ".a{position:relative;z-index:2;height:10;} .b{position:relative;z-index:1;height:30;}");
        app = new TmlTestApp(files);
        TmlDocument doc = app.load("/p.tml");
        for (String n : new String[]{"1", "2"}) {
            // The same div, holding one .a and one .b label, is inserted twice with ids ending in
            // 1 and 2. Checking the second copy shows that repeated structure still gets each
            // label's own class rule.
            app.tiny.executeScript("document.getElementById('body').insertInnerTML('down', '<div><label id=\"a" + n
                    + "\" class=\"a\">A</label><label id=\"b" + n + "\" class=\"b\">B</label></div>')");
            TmlTestApp.idle();
        }
        assertEquals(20f, TmlTestApp.el(doc, "a2").getRenderState().getHeight().value, 0.01);
        assertEquals(60f, TmlTestApp.el(doc, "b2").getRenderState().getHeight().value, 0.01);
    }

    @Test
    public void clickIntervalEqualToTheDefaultStillLetsTapsThrough() throws Exception {
        Map<String, String> files = new HashMap<>();
        // The clickInterval here is 1000, which the test name calls the default, and it must not
        // block this single first tap.
        files.put("/p.tml", "<tml><body><label id=\"l\">start</label>"
                + "<button id=\"b\" clickInterval=\"1000\" onclick=\"document.getElementById('l').setAttribute('value','tapped')\">Go</button>"
                + "</body></tml>");
        app = new TmlTestApp(files);
        TmlDocument doc = app.load("/p.tml");
        Label label = (Label) TmlTestApp.el(doc, "l").getRenderable();
        TmlTestApp.el(doc, "b").onClick(null);
        for (int i = 0; i < 20 && !"tapped".equals(label.getValue()); i++) TmlTestApp.idle();
        assertEquals("tapped", label.getValue());
    }
}
