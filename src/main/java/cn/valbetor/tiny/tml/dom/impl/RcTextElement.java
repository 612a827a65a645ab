/*
 * Rich-text container that flattens its subtree into an ordered list of TextSpanBuilder entries
 * for an RcText renderable, defaulting letter spacing to 5 when no style is preset.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.ui.RcText;
import cn.valbetor.tiny.ui.TextSpanBuilder;

import java.util.LinkedList;
import java.util.Queue;

public class RcTextElement extends TmlElement {
    String typeName = "TextElement RcText";

    public RcTextElement() {
        if (cssProperties == null) {
            cssProperties = new CSSProperties();
            cssProperties.setPropertyValue("letter-spacing", "5");
        }
    }

    /**
     * Example: <rc>Hi<rc>there</rc><img/></rc> yields "Hi" owned by the outer element, "there"
     * owned by the inner one, then a placeholder owned by the outer one, all with rent as mother.
     */
    public LinkedList<TextSpanBuilder> getTextElements(RcTextElement rent) {
        LinkedList<TextSpanBuilder> list = new LinkedList<TextSpanBuilder>();
        appendTextElements(this, list, rent);
        return list;
    }

    protected void appendTextElements(RcTextElement rent,
                                      Queue<TextSpanBuilder> appendable, RcTextElement mother) {
        for (Node n : this.getChildNodes()) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                // Trimming runs before the &nbsp; replacement, so spaces written as &nbsp; at the
                // edges survive.
                String text = ((TextNode) n).getDataOriginal().trim();
                text = text.replaceAll("&nbsp;", " ");
                appendable.add(new TextSpanBuilder(rent, text, false, mother));
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                // 如果子节点还有rcb或者text，绕过当前层继续递归
                if (n instanceof RcTextElement) {
                    // Each nested rich-text element becomes the owner of its own spans while the
                    // mother stays fixed; any other element yields a placeholder span with null
                    // text.
                    RcTextElement rce = (RcTextElement) n;
                    rce.appendTextElements(rce, appendable, mother);
                } else {
                    appendable.add(new TextSpanBuilder(rent, null, true, mother));
                }
            }
        }
    }

    public void notifyTagChanged() {
        if (renderable != null) {
            ((RcText) renderable).iHaveATag();
        }
    }

}
