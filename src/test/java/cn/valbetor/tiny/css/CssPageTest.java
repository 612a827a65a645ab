/*
 * Loads a page whose style element points at a sheet given by each test, then reads every
 * element's RenderState to check the computed style. The Config qualifier fixes an xhdpi screen,
 * which is why bare numbers come back doubled. load writes the in-memory files and builds the app,
 * and tearDown closes whichever app the test made, including those built without load. Some checks
 * change an element's status, class or inline style and read its render state again.
 */
package cn.valbetor.tiny.css;

import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.TmlTestApp;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.ResUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A page's stylesheet, cascaded onto its elements and read back as computed style (density 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CssPageTest {
    TmlTestApp app;
    TmlDocument doc;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.close();
    }

    /**
     * Gives the colour as lowercase ARGB hex so colours compare as strings, with alpha in front as
     * in ffff0000.
     */
    static String rgb(HexColor c) {
        return c == null ? null : Integer.toHexString(c.getRGB());
    }

    /**
     * Render state of the element with that id in the current doc; load must run first.
     */
    RenderState rs(String id) {
        return TmlTestApp.el(doc, id).getRenderState();
    }

    void load(String css) throws Exception {
        Map<String, String> files = new HashMap<>();
        // Fixed markup: l1 and l2 carry class big inside div d together with button b, text t sits
        // in span s, and l3 and bg are outside the div.
        files.put("/p.tml", "<tml><head><style href=\"a.css\"></style></head><body id=\"body\">"
                + "<div id=\"d\"><label id=\"l1\" class=\"big\">A</label><label id=\"l2\" class=\"big\">B</label>"
                + "<button id=\"b\">Go</button></div>"
                + "<span id=\"s\"><text id=\"t\">t</text></span><label id=\"l3\">C</label>"
                + "<div id=\"bg\"></div>"
                + "</body></tml>");
        files.put("/a.css", css);
        // a 2x1 PNG
        files.put("/bg.png", "base64:iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4z8AARAAI/gH/xp559wAAAABJRU5ErkJggg==");
        app = new TmlTestApp(files);
        doc = app.load("/p.tml");
    }

    @Test
    public void propertiesBecomeComputedValues() throws Exception {
        load("body{color:#ff0000;font-size:20;}\n"
                + "label{width:50%;height:30;}\n"
                + "#d{box-shadow:1 2 3 #80000000;transform:rotate(45);filter:blur(4);opacity:0.5;background-color:#00ff00;}\n"
                + "button{border-width:2;border-style:solid;border-color:#000000;margin:5 6;padding:1 2 3 4;}\n"
                + "text{text-shadow:1 2 3 #0000ff;visibility:invisible;}");
        // lengths: bare numbers are layout units times the density, percents stay as written
        assertEquals(2, rs("l1").getWidth().type);
        assertEquals(50f, rs("l1").getWidth().value, 0.01);
        // Height 30 comes back as type 1 with value 30 × 2 = 60.
        assertEquals(1, rs("l1").getHeight().type);
        assertEquals(60f, rs("l1").getHeight().value, 0.01);
        // colour and font inherit from body
        assertEquals("ffff0000", rgb(rs("t").getColor()));
        // font-size 20 inherited from body is doubled to 40.
        assertEquals(40f, rs("b").getFont().getFontSize(), 0.01);
        // backgrounds, shadows, transforms, filters, opacity
        assertEquals("ff00ff00", rgb(rs("d").getBackground().color));
        // Shadow lengths carry a factor of 1.4 on top of the density, so dx is 1 × 1.4 × 2 = 2.8,
        // dy 5.6 and radius 8.4.
        assertEquals(1 * 1.4f * 2, rs("d").getBoxShadow().getDx(), 0.01);
        assertEquals(2 * 1.4f * 2, rs("d").getBoxShadow().getDy(), 0.01);
        assertEquals(3 * 1.4f * 2, rs("d").getBoxShadow().getRadius(), 0.01);
        assertEquals(1, rs("d").getTransform().type);
        // blur(4) keeps its 4 unscaled.
        assertEquals(4, rs("d").getFilter().value);
        assertEquals(0.5f, rs("d").getOpacity(), 0.001);
        // The text shadow's radius stays 3, unscaled, unlike the box shadow's.
        assertEquals(3f, rs("t").getTextShadow().getRadius(), 0.01);
        // #0000ff gains full alpha, giving 0xff0000ff.
        assertEquals(0xff0000ff, rs("t").getTextShadow().getColor());
        // borders and insets
        Border border = rs("b").getBorder();
        assertEquals(Border.SOLID, border.topStyle);
        Insets margin = rs("b").getMarginInsets();
        // margin:5 6 gives top 5 × 2 = 10 and left 6 × 2 = 12.
        assertEquals(10f, margin.getTop(), 0.01);
        assertEquals(12f, margin.getLeft(), 0.01);
        // padding:1 2 3 4 puts 2 on the right, so 2 × 2 = 4.
        assertEquals(4f, rs("b").getPaddingInsets().getRight(), 0.01);
        // unset properties stay unset
        assertNull(rs("l3").getBoxShadow());
    }

    /**
     * Builds a one-value declaration to pass to addInlineStyle.
     */
    static Declaration decl(String name, String value) {
        Declaration d = new Declaration(null);
        d.setPropertyName(name);
        d.addValue(value);
        return d;
    }

    @Test
    public void cascadeFollowsPriorityAndStatus() throws Exception {
        // Two .big rules, an id rule for l2, descendant, child and group selectors, and hover and
        // disable status rules.
        load("label{width:50%;height:30;}\n.big{height:40;}\n#l2{height:70;}\n.big{color:#00ff00;}\n"
                + "div label{background-color:#111111;}\ndiv>button{width:80;}\nspan>label{width:90;}\n"
                + "#s,#t{margin:5;}\nbutton:hover{color:#0000ff;}\nlabel:disable{color:#888888;}");
        // only the last rule of a class name applies, so l1 keeps the tag height
        assertEquals(60f, rs("l1").getHeight().value, 0.01);
        // The green comes from that last .big rule.
        assertEquals("ff00ff00", rgb(rs("l1").getColor()));
        // an id beats the tag
        assertEquals(140f, rs("l2").getHeight().value, 0.01);
        // descendant and child rules reach only elements under the right parents
        assertEquals("ff111111", rgb(rs("l1").getBackgroundColor()));
        // l3 is not inside any div, so 'div label' passes it by.
        assertNull(rs("l3").getBackgroundColor());
        // div>button width 80 × 2 = 160.
        assertEquals(160f, rs("b").getWidth().value, 0.01);
        // the widget is measured to it: script geometry reads layout units back
        assertEquals(80, TmlTestApp.el(doc, "b").getWidth());
        // l3 has no span parent, so span>label skips it and the label rule's percent width (type
        // 2) stays.
        assertEquals(2, rs("l3").getWidth().type);
        // each selector of a group gets the rule
        assertEquals(10f, rs("s").getMarginInsets().getTop(), 0.01);
        assertEquals(10f, rs("t").getMarginInsets().getTop(), 0.01);
        // status layers apply while the status is on
        TmlElement b = TmlTestApp.el(doc, "b");
        assertNull(b.getRenderState().getColor());
        // onTouchDown turns the hover layer on, and onTouchUp turns it off again.
        b.onTouchDown();
        assertEquals("ff0000ff", rgb(b.getRenderState().getColor()));
        b.onTouchUp();
        assertNull(b.getRenderState().getColor());
        TmlElement l3 = TmlTestApp.el(doc, "l3");
        // disable="true" turns on the :disable layer.
        l3.setAttribute("disable", "true");
        assertEquals("ff888888", rgb(l3.getRenderState().getColor()));
        // an inline style (script setStyle) beats the id rule, and setClass reapplies the sheets
        TmlElement l2 = TmlTestApp.el(doc, "l2");
        // Inline 99 × 2 = 198 beats #l2's 140.
        l2.addInlineStyle(decl("height", "99"));
        assertEquals(198f, l2.getRenderState().getHeight().value, 0.01);
        // After the class is cleared and the sheets reapplied, height falls back to the id rule's
        // 140, and l1 keeps its class colour.
        l2.setClass("class", "");
        assertEquals(140f, l2.getRenderState().getHeight().value, 0.01);
        assertEquals("ff00ff00", rgb(TmlTestApp.el(doc, "l1").getRenderState().getColor()));
    }

    @Test
    public void hyphenatedClassAndIdNamesMatch() throws Exception {
        // Builds its own page and sheet instead of calling load, to check '-' inside both class
        // and id selectors.
        Map<String, String> files = new HashMap<>();
        files.put("/h.tml", "<tml><head><style href=\"h.css\"></style></head><body>"
                + "<label id=\"top-bar\" class=\"big-box\">A</label></body></tml>");
        files.put("/h.css", ".big-box{height:40;}\n#top-bar{color:#00ff00;}");
        app = new TmlTestApp(files);
        doc = app.load("/h.tml");
        // 40 × 2 = 80.
        assertEquals(80f, rs("top-bar").getHeight().value, 0.01);
        assertEquals("ff00ff00", rgb(rs("top-bar").getColor()));
    }

    @Test
    public void aFitBackgroundGivesTheBoxTheImageRatio() throws Exception {
        // The box is 100 wide and the image is 2 by 1, so fit should give a height of 100 / 2 = 50
        // layout units.
        load("#bg{width:100;background-image:url(bg.png);background-fit:fit;}");
        TmlElement bg = TmlTestApp.el(doc, "bg");
        // The image loads asynchronously: up to 30 idle passes until the bitmap is set, then one
        // more so layout takes in the ratio.
        for (int i = 0; i < 30 && (bg.background == null || bg.background.bitmap == null); i++) TmlTestApp.idle();
        TmlTestApp.idle();
        assertEquals(2, bg.background.bitmap.getWidth());
        assertEquals(100, bg.getWidth());
        assertEquals(50, bg.getHeight());
    }

    /** A downloaded package: the page is itself, and its sheet takes the longest variant for the screen. */
    @Test
    public void aPackagePageTakesTheLongestCssVariant() throws Exception {
        // No in-memory files, so the page is read only from the internal dir.
        app = new TmlTestApp(new HashMap<String, String>());
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        File dir = new File(ResUtils.getInternalDir(RuntimeEnvironment.getApplication()), "pkg");
        dir.mkdirs();
        write(new File(dir, "v.tml"), "<tml><head><style href=\"v.css\"></style></head><body><label id=\"l\">A</label></body></tml>");
        write(new File(dir, "v.css"), "label{color:#0000ff;}");
        write(new File(dir, "v_ad.css"), "label{color:#00ff00;}");
        // The variant named for the screen's pixel size has the longest name of the three for the
        // base v.css, and its red must win over v_ad.css and v.css.
        write(new File(dir, "v_ad_" + dm.widthPixels + "w" + dm.heightPixels + "h.css"), "label{color:#ff0000;}");
        // A file URL into the internal dir, where the files above were written.
        doc = app.load(new URL("file:///pkg/v.tml"));
        assertEquals("ffff0000", rgb(rs("l").getColor()));
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
