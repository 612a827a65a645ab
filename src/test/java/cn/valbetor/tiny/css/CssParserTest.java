/*
 * Feeds stylesheet text through CssLexer, Parser and DefaultParserHandler, then checks the
 * resulting rules and declarations and how selectors match on hand-built Element trees. Rules keep
 * their source order in the sheet. toCSSWithType puts each rule's selector type number in front of
 * its text, so one string assertion covers both kind and text.
 */
package cn.valbetor.tiny.css;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.css.lexer.CssLexer;
import cn.valbetor.tiny.css.parser.DefaultParserHandler;
import cn.valbetor.tiny.css.parser.Parser;
import cn.valbetor.tiny.tml.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stylesheet parser as TinyContext.doCssStyle drives it, and the selector matching rules. */
public class CssParserTest {

    /**
     * tokenize must run before getTokens. The handler collects the rules and hands back the
     * finished sheet.
     */
    static StyleSheet parse(String css) throws Exception {
        CssLexer lexer = new CssLexer(css);
        lexer.tokenize();
        DefaultParserHandler handler = new DefaultParserHandler("test.css");
        new Parser(lexer.getTokens(), handler).parse();
        return handler.getStyleSheet();
    }

    @Test
    public void everySelectorKindBecomesItsRule() throws Exception {
        StyleSheet sheet = parse("/* head */\nlabel{color:#fff;}\n.big{width:10;}\n#main{height:50%;}\n"
                + "div label{a:1;}\ndiv>label{a:2;}\nlabel,.big{a:3;}\nbutton:hover{a:4;}");
        List<String> got = new ArrayList<>();
        for (Rule r : sheet.getRules()) {
            got.add(r.toCSSWithType());
        }
        // Type numbers as reported: 0 id, 1 class, 2 tag, 3 status, 4 descendant, 5 child, 6
        // group. A group prints its selectors reordered, so 'label,.big' comes out as
        // '.big,label'.
        assertEquals("[2 label{color:#fff;}, 1 .big{width:10;}, 0 #main{height:50%;}, "
                + "4 div label{a:1;}, 5 div>label{a:2;}, 6 .big,label{a:3;}, 3 button:hover{a:4;}]",
                got.toString());
        // only a whole class rule is indexed for the class pass
        assertEquals(1, sheet.getClassRules().size());
        // Rules 3 and 4 are the 'div label' and 'div>label' rules, which take selector classes of
        // their own.
        assertTrue(sheet.getRules().get(3).getSelector() instanceof DescendantSelector);
        assertTrue(sheet.getRules().get(4).getSelector() instanceof ChildSelector);
    }

    @Test
    public void declarationValuesAreJoinedAndTheLastNeedsNoSemicolon() throws Exception {
        // Runs of spaces collapse to one, a comment between declarations is dropped, and the last
        // declaration may end at '}' alone.
        StyleSheet sheet = parse("a{ border-width:1  2 3 4; /* note */ color:  red}");
        List<Declaration> ds = sheet.getRules().get(0).getDeclarations();
        assertEquals(2, ds.size());
        assertEquals("border-width", ds.get(0).getPropertyName());
        assertEquals("1 2 3 4", ds.get(0).getProperty("border-width"));
        assertEquals("red", ds.get(1).getProperty("color"));
    }

    /**
     * Creates an element with a tag and an optional class list, appended to parent when one is
     * given.
     */
    static Element el(String tag, String cls, Element parent) {
        Element e = new Element();
        e.setNodeName(tag);
        if (cls != null) e.setAttribute("class", cls);
        if (parent != null) parent.appendChild(e);
        return e;
    }

    @Test
    public void descendantMatchesAnyAncestorAndChildOnlyTheParent() throws Exception {
        Element div = el("div", "box", null);
        Element span = el("span", null, div);
        // label has two classes, so .y has to match one entry of the space-separated list.
        Element label = el("label", "x y", span);
        StyleSheet sheet = parse(".box label{a:1;} div>label{a:2;} span>.y{a:3;} div>span>label{a:4;}");
        Selector desc = sheet.getRules().get(0).getSelector();
        Selector childOfDiv = sheet.getRules().get(1).getSelector();
        Selector childOfSpan = sheet.getRules().get(2).getSelector();
        Selector chain = sheet.getRules().get(3).getSelector();
        assertTrue(desc.matches(label));
        // label's parent is span, so div>label fails even though a div sits above it.
        assertFalse(childOfDiv.matches(label));
        assertTrue(childOfSpan.matches(label));
        // Each '>' link is checked against the parent one level up in turn.
        assertTrue(chain.matches(label));
        // span matches span, but the chain's last part is label.
        assertFalse(chain.matches(span));
    }

    @Test
    public void groupsMayFollowCombinatorsAndEveryAncestorMustMatch() throws Exception {
        // A double space before label and a newline before '}' still parse, and each group rule
        // stays separate.
        StyleSheet sheet = parse("div  label, .big{a:1;}\nspan, label{color:red\n}");
        assertEquals("6 .big,div label{a:1;}", sheet.getRules().get(0).toCSSWithType());
        assertEquals("6 label,span{color:red;}", sheet.getRules().get(1).toCSSWithType());
        // a match lower in the chain does not stand for the ancestors above it
        Element span = el("span", null, null);
        Element label = el("label", null, span);
        // span matches the middle of 'div span label', but no div sits above it, so the whole
        // selector fails.
        assertFalse(parse("div span label{a:1;}").getRules().get(0).getSelector().matches(label));
        assertTrue(parse("span label{a:1;}").getRules().get(0).getSelector().matches(label));
    }
}
