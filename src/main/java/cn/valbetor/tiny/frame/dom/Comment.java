/*
 * Text node that renders its accumulated text as an indented <!-- --> comment.
 */
package cn.valbetor.tiny.frame.dom;

public class Comment extends TextNode2
{

    @Override
    public String render()
    {
        return indentString(indent) + "<!--" + getText() + "-->";
    }
}
