/*
 * Feeds small style sheet and markup strings through the frame's readers and checks what comes
 * out. Style sheets take one of two paths: CssTokenizer's token list goes through CssParser into a
 * StyleSheetBuilder, or the text goes straight through CssReader into a CssBuilder. Either way the
 * result is a Stylesheet, and its rules are compared by selector kind, selector value and the
 * string from decls. Markup goes through MarkupTokenizer, and TokenDispatcher replays its tokens
 * as HtmlHandler calls. Each call is recorded as a short string, so order and content are checked
 * with one list comparison.
 */
package cn.valbetor.tiny.frame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.css.Rule2;
import cn.valbetor.tiny.frame.css.Stylesheet;
import cn.valbetor.tiny.frame.css.parser.CssTokenizer;
import cn.valbetor.tiny.frame.css.syntax.CssParser;
import cn.valbetor.tiny.frame.css.syntax.StyleSheetBuilder;
import cn.valbetor.tiny.frame.css.syntax.reader.CssBuilder;
import cn.valbetor.tiny.frame.css.syntax.reader.CssReader;
import cn.valbetor.tiny.frame.lexer.MarkupTokenizer;
import cn.valbetor.tiny.frame.parser.HtmlHandler;
import cn.valbetor.tiny.frame.parser.TokenDispatcher;

import static org.junit.Assert.assertEquals;

/** The frame's markup and style sheet readers, as TinyFrameContext and FrameElement run them. */
public class FrameRulesTest {

    /**
     * Flattens a rule's declarations into property=value; pairs in list order, so one string
     * equality checks names, values and their order together. For border: 1px solid red the pair
     * is border=1px solid red;.
     */
    private static String decls(Rule2 rule) {
        StringBuilder sb = new StringBuilder();
        for (Declaration2 d : rule.getDeclarations()) {
            sb.append(d.getProperty()).append('=').append(d.getJoinedValue(null)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void styleSheetRulesKeepSelectorKindAndValues() throws Exception {
        CssTokenizer tk = new CssTokenizer("#top { color: #333 }\n.tab { border: 1px solid red; height:20 ; }\ntabBar{width:100%}");
        tk.tokenize();
        StyleSheetBuilder builder = new StyleSheetBuilder();
        new CssParser(tk.getTokens(), builder).parse();
        Stylesheet sheet = builder.getStylesheet();

        // Three rules come back in source order: the id rule, the class rule and the bare tag
        // rule. This test expects selector kinds 0, 1 and 2 for them.
        assertEquals(3, sheet.getRules().size());
        Rule2 id = sheet.getRules().get(0);
        assertEquals(0, id.getSelector().type);
        assertEquals("top", id.getSelector().getValue());
        assertEquals("color=#333;", decls(id));

        Rule2 cls = sheet.getRules().get(1);
        assertEquals(1, cls.getSelector().type);
        // The space before the semicolon in height:20 ; does not reach the value. The multi-word
        // border value keeps single spaces between its parts.
        assertEquals("border=1px solid red;height=20;", decls(cls));
        // only class rules go to the class list that applyClassRules walks
        assertEquals(1, sheet.getClassRules().size());
        assertEquals("tab", sheet.getClassRules().get(0).getSelector().getValue());

        Rule2 tag = sheet.getRules().get(2);
        assertEquals(2, tag.getSelector().type);
        assertEquals("tabBar", tag.getSelector().getValue());
        assertEquals("width=100%;", decls(tag));
    }

    @Test
    public void inlineStyleIsOneRuleWithEveryDeclaration() throws Exception {
        CssBuilder builder = new CssBuilder();
        new CssReader("{color:#fff; font-size : 20;width:50%}", builder).readStylesheet();
        assertEquals(1, builder.getStylesheet().getRules().size());
        // the reader hands declarations over in source order
        assertEquals("color=#fff;font-size=20;width=50%;", decls(builder.getStylesheet().getRules().get(0)));
    }

    @Test
    public void readerSelectorsDropOnlyAnIdOrClassPrefix() throws Exception {
        CssBuilder builder = new CssBuilder();
        new CssReader("tabBar{width:100%} .tab{height:20}", builder).readStylesheet();
        assertEquals("tabBar", builder.getStylesheet().getRules().get(0).getSelector().getValue());
        assertEquals("tab", builder.getStylesheet().getRules().get(1).getSelector().getValue());
    }

    @Test
    public void groupAfterDescendantKeepsTheSheetAndALastValueIsTrimmed() throws Exception {
        // The grouped selector follows a descendant pair, and the class rule after it must still
        // be read. Its value 20 is followed by a newline before the closing brace, and that
        // newline is expected to be trimmed.
        CssTokenizer tk = new CssTokenizer("tab item, .big { a: 1; }\n.tab{height:20\n}");
        tk.tokenize();
        StyleSheetBuilder builder = new StyleSheetBuilder();
        new CssParser(tk.getTokens(), builder).parse();
        Stylesheet sheet = builder.getStylesheet();
        assertEquals(2, sheet.getRules().size());
        assertEquals(6, sheet.getRules().get(0).getSelector().type);
        assertEquals("height=20;", decls(sheet.getRules().get(1)));
    }

    @Test
    public void markupBecomesOrderedTreeEvents() throws Exception {
        MarkupTokenizer tk = new MarkupTokenizer("<frame>\n  <!-- note -->\n"
                + "  <page url=\"a.tml\" title=\"A &amp; B\"/>\n  <tab onPress=\"go('x y')\">Hi</tab>\n</frame>");
        tk.tokenize();
        final List<String> events = new ArrayList<>();
        new TokenDispatcher(tk.getTokens(), new HtmlHandler() {
            public void startDocument() { events.add("doc"); }
            public void startElement(String tagName) { events.add("<" + tagName); }
            public void addAttribute(String key, String value) { events.add(key.trim() + "=" + value); }
            public void endElement(String tagName) { events.add(">" + tagName); }
            public void addText(String text) { events.add("text:" + text.trim()); }
            public void startComment() { events.add("comment"); }
            public void endComment() { events.add("/comment"); }
            public void endDocument() { events.add("/doc"); }
        }).dispatch();

        // Exactly one event must lie between the comment start and end, whatever that event is.
        // Cutting that stretch out leaves only the tree events to compare.
        List<String> inComment = events.subList(events.indexOf("comment"), events.indexOf("/comment") + 1);
        assertEquals(3, inComment.size());
        List<String> rest = new ArrayList<>(events);
        rest.removeAll(inComment);
        // Whitespace between tags gives no text event, and &amp; arrives decoded. The self-closing
        // page tag gives both a start and an end, and a quoted value with spaces and inner single
        // quotes arrives whole.
        assertEquals("[doc, <frame, <page, url=a.tml, title=A & B, >page, <tab, onPress=go('x y'), text:Hi, >tab, >frame, /doc]",
                rest.toString());
    }
}
