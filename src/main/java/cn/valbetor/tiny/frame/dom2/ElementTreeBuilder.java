/*
 * Builds an element tree from parser callbacks, keeping a stack of open nodes whose bottom is
 * always the document. startDocument must come first, because it creates the document that
 * startElement and addText use to make their nodes. An element is attached to its parent only when
 * it closes, so by then its attributes and its own children are already in place. Text inside an
 * open comment is folded into the comment's text instead of becoming a child node.
 */
package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.dom.Comment;
import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.dom.TextNode2;
import cn.valbetor.tiny.frame.parser.HtmlHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Stack;

public class ElementTreeBuilder implements HtmlHandler {
    /**
     * The document is pushed first and stays at the bottom, so peek after a pop finds the
     * enclosing node or the document.
     */
    private final Stack<Node2> openElements = new Stack<Node2>();

    /**
     * Nesting level used as each node's indent; it goes up on every start, comments included, and
     * down on the matching end.
     */
    private int depth = 0;
    private boolean inComment = false;
    private FrameDocument document;
    private final TinyFrameContext context;

    public ElementTreeBuilder(TinyFrameContext context) {
        this.context = context;
    }

    public Document2 getDocument() {
        return document;
    }


    @Override
    public void startElement(String tagName) {

        Element2 element = document.createElement(tagName);
        element.setTagName(tagName);
        // Elements get index 2, the value FrameElement checks before treating a child as a
        // FrameElement.
        element.setIndex(2);
        element.setNamespace(null);
        element.setIndent(depth);
        openElements.push(element);
        depth++;
    }

    @Override
    public void addAttribute(String key, String value) {

        // Attributes go to the most recently opened node, so they must arrive after its
        // startElement and before any nested start.
        Node2 node = openElements.peek();
        if (node instanceof Element2) {
            node.setAttribute(key.trim(), value);
        }
    }

    @Override
    public void startDocument() {

        document = new FrameDocument();
        document.setTagName("#document");
        try {
            // URL.toURI fails on URLs that are not valid URIs, for example ones with unescaped
            // spaces; the fallback uses the multi-argument URI constructor, which quotes such
            // characters. If that also fails, the stack trace is printed and no base URI is set.
            document.setBaseUri(context.getBaseURL().toURI());
        } catch (URISyntaxException e) {
            URL url = context.getBaseURL();
            try {
                document.setBaseUri(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                        url.getPort(), url.getPath(), url.getQuery(), url.getRef()));
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
            }
        }
        document.setFrameContext(context);
        openElements.push(document);
    }

    @Override
    public void endElement(String tagName) {

        // Attaching on close means FrameElement.appendChild, and so its view creation, sees the
        // child's attributes and subtree complete.
        FrameElement node = (FrameElement) openElements.pop();
        Node2 parent = openElements.peek();
        if (parent != null) {
            parent.appendChild(node);
            node.setParent(parent);
        }
        depth--;
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void addText(String text) {


        TextNode2 textNode = document.createText(text);
        textNode.setTagName("#text");
        textNode.setIndex(3);
        Node2 parent = openElements.peek();
        // A comment on top of the stack swallows the rendered text instead of getting a text
        // child.
        if (parent != null && parent instanceof Comment) {
            ((Comment) parent).appendText(textNode.render());
        } else {
            if (parent != null) {
                parent.appendChild(textNode);
                textNode.setParent(parent);
            }
        }
    }

    @Override
    public void startComment() {

        inComment = true;
        Comment comment = new Comment();
        comment.setTagName("#comment");
        comment.setIndex(1);
        comment.setIndent(depth);
        openElements.push(comment);
        depth++;
    }

    @Override
    public void endComment() {

        inComment = false;
        Node2 comment = openElements.pop();
        Node2 parent = openElements.peek();
        if (parent != null) {
            parent.appendChild(comment);
        }
        depth--;
    }
}
