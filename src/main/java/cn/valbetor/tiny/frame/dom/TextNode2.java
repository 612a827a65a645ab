/*
 * Leaf node that accumulates text across appendText calls in one buffer and renders it after its
 * indent prefix.
 */
package cn.valbetor.tiny.frame.dom;

public class TextNode2 extends Node2
{
    protected final StringBuilder text = new StringBuilder();

    public String render()
    {
        return indentString(indent) + getText();
    }

    public void appendText(String data)
    {
        text.append(data);
        setNamespace(namespace);
    }

    public String getText()
    {
        return text.toString();
    }
}
