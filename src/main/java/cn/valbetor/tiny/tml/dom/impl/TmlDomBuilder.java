/*
 * Turns parser callbacks into a TmlDocument tree bound to a TinyContext. startDocument creates the
 * document, sets its base URI from the context and puts it at the bottom of a node stack; element
 * and comment starts push nodes, and their ends pop them and attach them to the node below. Text
 * goes to the top node, folded into comment data while a comment is open. The document keeps the
 * context, which the element classes use to reach its handler.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.CommentNode;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.parser.TmlHandler;

import java.net.URISyntaxException;
import java.util.Stack;

public class TmlDomBuilder implements TmlHandler {
    private TmlDocument document;

    private Stack<Node> nodeStack = new Stack<Node>();

    private int depth = 0;

    private boolean inComment = false;

    private TinyContext context;

    public TmlDomBuilder(TinyContext context) {
        super();
        this.context = context;
    }

    /**
     * getDocument returns the passed document only until startDocument, which always creates a new
     * one.
     */
    public TmlDomBuilder(TinyContext context, TmlDocument doc) {
        super();
        this.context = context;
        document = doc;
    }

    public Document getDocument() {
        return document;
    }

    @Override
    public void startDocument() {
        // 创建document
        document = new TmlDocument();
        document.setNodeName("#document");
        try {
            // Image sources resolve against this base; a URL that cannot become a URI leaves it
            // unset.
            document.setBaseURI(context.getBaseURL().toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        document.setContext(context);
        nodeStack.push(document);
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void startComment() {// 开始注释
        inComment = true;
        CommentNode n = new CommentNode();
        n.setNodeName("#comment");
        n.setNodeType(Node.COMMENT_NODE);
        // Comments take a level and depth like elements, so anything opened inside a comment sits
        // one level deeper.
        n.setLevel(depth);
        nodeStack.push(n);
        depth++;
    }

    @Override
    public void endComment() {// 结束注释
        inComment = false;
        Node n = nodeStack.pop();
        Node pn = nodeStack.peek();
        if (pn != null) {
            // The finished comment becomes a child of the document or of its enclosing element.
            pn.appendChild(n);
        }
        depth--;
    }

    @Override
    public void startElement(String tagName) {// 节点开始
        Element e = document.createElement(tagName);
        e.setNodeName(tagName);
        e.setNodeType(Node.ELEMENT_NODE);
        e.setNodeValue(null);
        // Level is the depth before the increment: the first top-level element gets 0, its
        // children 1.
        e.setLevel(depth);
        nodeStack.push(e);
        depth++;
    }

    @Override
    public void endElement(String tagName) {// 节点结束
        // Assumes the top is an element, so each element start must be closed before its parent's
        // end and no comment may still be open.
        TmlElement e = (TmlElement) nodeStack.pop();
        Node pn = nodeStack.peek();
        if (pn != null) {
            pn.appendChild(e);
            e.setParentNode(pn);
        }
        depth--;
    }

    @Override
    public void attribute(String name, String value) {// 属性
        Node n = nodeStack.peek();
        if (n instanceof Element) {
            ((Element) n).setAttribute(name.trim(), value);
        }
    }

    @Override
    public void text(String text) {// 文本
        TextNode n = document.createTextElement(text);
        n.setNodeName("#text");
        n.setNodeType(Node.TEXT_NODE);
        Node pn = nodeStack.peek();
        // Inside a comment, text does not become a child node but is appended to the comment's
        // data in its TML string form.
        if (pn != null && pn instanceof CommentNode) {
            ((CommentNode) pn).appendData(n.toTMLString());
        } else if (pn != null) {
            pn.appendChild(n);
            n.setParentNode(pn);
        }
    }

}
