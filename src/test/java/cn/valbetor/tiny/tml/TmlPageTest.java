package cn.valbetor.tiny.tml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import static org.junit.Assert.assertEquals;

/** Pages loaded the way the app loads them, read back as elements and widgets. */
@RunWith(RobolectricTestRunner.class)
public class TmlPageTest {
    TmlTestApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.close();
    }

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
        files.put("/p.tml", "<tml><head id=\"h\"></head><body id=\"body\">"
                + "<div id=\"div\"><label id=\"label\">L</label><button id=\"button\">B</button></div>"
                + "<span id=\"span\"><text id=\"text\">t<a id=\"a\" href=\"x\">a</a><font id=\"font\">f</font></text></span>"
                + "<hbox id=\"hbox\"><input id=\"input\" value=\"v\"/><date id=\"date\"/></hbox>"
                + "<vbox id=\"vbox\"><vpanel id=\"vpanel\"></vpanel><hpanel id=\"hpanel\"></hpanel><group id=\"group\"></group></vbox>"
                + "<form id=\"form\"><switch id=\"switch\" value=\"1\"/><checkbox id=\"checkbox\"/><textarea id=\"textarea\"/>"
                + "<select id=\"select\"><option id=\"option\" value=\"1\">one</option></select></form>"
                + "<iframe id=\"iframe\"></iframe>"
                + "</body></tml>");
        app = new TmlTestApp(files);
        TmlDocument doc = app.load("/p.tml");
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
    }
}
