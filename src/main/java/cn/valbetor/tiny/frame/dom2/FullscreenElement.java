/*
 * Element with width and height defaulting to 100% whose appended children get no views, and
 * attachView stops before attaching its children.
 */
package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.frame.css.style.Style;
import cn.valbetor.tiny.frame.dom.Node2;

public class FullscreenElement extends FrameElement {

    public FullscreenElement() {
        if (this.styles == null) {
            this.styles = new Style();
            this.styles.setProperty("width", "100%");
            this.styles.setProperty("height", "100%");
        }
    }

    @Override
    public void appendChild(Node2 child) {
        super.appendChildRaw(child);
    }
}
