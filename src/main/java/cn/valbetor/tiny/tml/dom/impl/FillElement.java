/*
 * Preset element that, if TmlElement's constructor left no style, defaults width and height to
 * 100%.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;

public class FillElement extends TmlElement {

    public FillElement() {
        if (cssProperties == null) {
            cssProperties = new CSSProperties();
            cssProperties.setPropertyValue("width", "100%");
            cssProperties.setPropertyValue("height", "100%");
        }
    }
}
