/*
 * Element whose appended children are stored without creating views.
 */
package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.frame.dom.Node2;

public class RawChildElement extends FrameElement {

    @Override
    public void appendChild(Node2 child) {
        super.appendChildRaw(child);
    }
}
