/*
 * Root of the markup tree: its document field points at itself, it builds element and text nodes,
 * and it renders its top-level children one per line. The heads and tails lists only collect
 * elements handed to addHead and addTail, and callers read them back through the getters.
 */
package cn.valbetor.tiny.frame.dom;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * 框架文档元素
 */
public class Document2 extends Element2
{

    protected final Vector<Node2> nodes = new Vector<Node2>();

    protected final List<Element2> heads = new LinkedList<Element2>();

    protected final List<Element2> tails = new LinkedList<Element2>();
    
    protected int position = -1;

    @Override
    public Element2 getElementById(String id) 
    {
        return super.getElementById(id);
    }

     public Document2()
    {
        document = this;
    }
    
    public String render()
    {
        StringBuilder sb = new StringBuilder();
        
        // Each child gets the document's indent prefix on top of its own, plus a newline; with no
        // children the result is an empty string.
        for(Node2 node : children)
        {
            sb.append(indentString(indent));
            sb.append(node.render()).append("\n");
        }
        
        return sb.toString();
    }

    public void addHead(Element2 element)
    {
        heads.add(element);
    }
    
    public Element2 createElement(String tagName)
    {
        Element2 element = new Element2();

        element.setTagName(tagName);

        element.setIndex(2);

        // putAll copies the document's current attributes into the new element's own map.
        element.setAttributes(attributes);
        
        return element;
    }
    
    public void addTail(Element2 element)
    {
        tails.add(element);
    }
    
    public List<Element2> getHeads()
    {
        return heads;
    }

    public List<Element2> getTails()
    {
        return tails;
    }

    public TextNode2 createText(String text)
    {
        TextNode2 textNode = new TextNode2();

        textNode.setTagName("#text");

        textNode.setIndex(3);

        textNode.appendText(text);

        return textNode;
    }

    public Node2 getHtmlElement()
    {
        return getElementsByTagName("tml").get(0);
    }
}
