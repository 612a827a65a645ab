/*
 * Turns parser callbacks into a detached tree under a synthetic element named "inner", held by a
 * new TmlDocument, while creating elements and text nodes through the source document's factories.
 * A stack tracks open nodes: startElement pushes, and endElement pops and attaches the closed
 * element to the new top, so nesting follows call order. startDocument must run first because
 * every other callback reads the stack it seeds.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.tml.dom.CommentNode;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.parser.TmlHandler;

import java.util.Stack;

public class DocumentTreeBuilder implements TmlHandler {
    private TmlDocument document;

    private Stack<Node> nodeStack = new Stack<Node>();

    private Stack<Node> pendingNodes = new Stack<Node>();

    private int depth = 0;

    private boolean started = false;

    private int counter = 0;

    private Document sourceDocument;

    public DocumentTreeBuilder(Document sourceDocument) {
        this.sourceDocument = sourceDocument;
    }

    public TmlDocument getTmlDocument() {
        return this.document;
    }

    @Override
    public void startDocument() {
        TmlElement root = new TmlElement();
        root.setNodeName("inner");
        root.setNodeType(Node.ELEMENT_NODE);
        root.setOwnerDocument(sourceDocument);
        document = new TmlDocument();
        document.setDocumentElement(root);
        document.setNodeName("#document");
        // The root stays at the bottom of the stack for the whole parse, so each top-level element
        // closes onto it.
        nodeStack.push(root);
    }

    @Override
    public void endDocument() {
        // Equal structure strings always give equal hashes, so the stored value works as a
        // structural fingerprint of the finished tree.
        document.setStructureHashCode(document.getDocumentElement().toStructureString().hashCode());
    }

    @Override
    public void startComment() {// 开始注释
    }

    @Override
    public void endComment() {// 结束注释
    }

    @Override
    public void startElement(String tagName) {// 节点开始
        Element e = sourceDocument.createElement(tagName);
        e.setNodeName(tagName);
        e.setNodeType(Node.ELEMENT_NODE);
        e.setNodeValue(null);
        // Level is the depth before the increment: for <a><b/></a>, a gets 0 and b gets 1, both
        // below the synthetic root.
        e.setLevel(depth);
        nodeStack.push(e);
        depth++;
    }

    @Override
    public void endElement(String tagName) {// 节点结束
        // The cast requires the source document's createElement to return TmlElement instances.
        TmlElement e = (TmlElement) nodeStack.pop();
        Node pn = nodeStack.peek();
        if (pn != null) {
            pn.appendChild(e);
        }
        depth--;
    }

    @Override
    public void attribute(String name, String value) {// 属性
        // Attributes land on whatever is on top of the stack, so they must arrive after their
        // startElement and before any nested startElement.
        Node n = nodeStack.peek();
        if (n instanceof Element) {
            ((Element) n).setAttribute(name.trim(), value);
        }
    }

    @Override
    public void text(String text) {// 文本
        TextNode n = sourceDocument.createTextElement(text);
        n.setNodeName("#text");
        n.setNodeType(Node.TEXT_NODE);
        Node pn = nodeStack.peek();
        // Since startComment pushes nothing here, text between comment callbacks attaches to the
        // enclosing element as a child unless a comment node sits on top.
        if (pn != null && pn instanceof CommentNode) {
            ((CommentNode) pn).appendData(n.toTMLString());
        } else if (pn != null) {
            pn.appendChild(n);
        }
    }
}
