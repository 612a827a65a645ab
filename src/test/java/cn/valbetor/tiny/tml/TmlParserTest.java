/*
 * Runs the Lexer and TmlParser on short markup without Android, as plain unit tests. events
 * records the handler callbacks as short strings, so a whole parse compares as one list. The last
 * test checks child order, indexes and sibling links in the plain DOM Element after edits.
 */
package cn.valbetor.tiny.tml;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.lexer.Lexer;
import cn.valbetor.tiny.tml.parser.TmlHandler;
import cn.valbetor.tiny.tml.parser.TmlParser;

import static org.junit.Assert.assertEquals;

/** The markup lexer and parser as TinyContext runs them, recorded through a handler. */
public class TmlParserTest {

    /**
     * Markers are: doc and /doc for the document, <tag and </tag for elements, and name=value for
     * attributes. Comments give !-- and --, and text is trimmed and quoted. Blank text is dropped,
     * so whitespace between tags adds nothing.
     */
    static List<String> events(String tml) throws Exception {
        final List<String> out = new ArrayList<>();
        Lexer lexer = new Lexer(tml);
        lexer.tokenize();
        new TmlParser(lexer.getTokens(), new TmlHandler() {
            public void startDocument() { out.add("doc"); }
            public void endDocument() { out.add("/doc"); }
            public void startComment() { out.add("!--"); }
            public void endComment() { out.add("--"); }
            public void startElement(String tag) { out.add("<" + tag); }
            public void endElement(String tag) { out.add("</" + tag); }
            public void attribute(String name, String value) { out.add(name + "=" + value); }
            public void text(String text) { if (text.trim().length() > 0) out.add("'" + text.trim() + "'"); }
        }).parse();
        return out;
    }

    @Test
    public void tagsAttributesAndTextWithEntities() throws Exception {
        // Entities are decoded in attribute values and in text alike. The self-closing <b/> still
        // produces both a start event and an end event.
        assertEquals("[doc, <a, id=x, title=1 < 2, <b, </b, 'A & B <c>', </a, /doc]",
                events("<a id=\"x\" title=\"1 &lt; 2\"><b/>A &amp; B &lt;c&gt;</a>").toString());
    }

    @Test
    public void markupInsideACommentIsNotParsed() throws Exception {
        List<String> ev = events("<a><!-- <b x=\"1\"/> --></a>");
        List<String> structure = new ArrayList<>();
        for (String e : ev) {
            // Text events are left out, so the check only shows that the comment's markup yields
            // no element or attribute events. Whatever text the comment body gives is not checked.
            if (!e.startsWith("'")) structure.add(e);
        }
        assertEquals("[doc, <a, !--, --, </a, /doc]", structure.toString());
    }

    @Test
    public void childrenKeepTheirOrderAfterRemoveAndReplace() {
        Element parent = new Element();
        Element a = new Element(), b = new Element(), c = new Element(), d = new Element(), e = new Element();
        a.setNodeName("a"); b.setNodeName("b"); c.setNodeName("c"); d.setNodeName("d"); e.setNodeName("e");
        parent.appendChild(a);
        parent.appendChild(b);
        parent.appendChild(c);
        // After these edits the children run e, d, c. getIndex is expected to be renumbered 0 to
        // 2, and the sibling links are updated to match.
        parent.removeChild(a);
        parent.insertBefore(d, c);
        parent.replaceChild(e, b);
        StringBuilder order = new StringBuilder();
        for (Node n : parent.getChildNodes()) order.append(n.getNodeName()).append(n.getIndex());
        assertEquals("e0d1c2", order.toString());
        assertEquals(d, e.getNextSibling());
        assertEquals(null, e.getPreviousSibling());
    }
}
