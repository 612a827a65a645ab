/*
 * Element defaulting to full width that forwards a "disable" attribute to a GroupBox renderable.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.ui.GroupBox;

/**
 * 宽度为100%，高度不限
 */
public class GroupBoxElement extends TmlElement {
    public GroupBoxElement() {
        if (cssProperties == null) {
            cssProperties = new CSSProperties();
            cssProperties.setPropertyValue("width", "100%");
        }
    }

    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
        // The name matches case-insensitively; only the exact value "false" enables, any other
        // value disables, and without a GroupBox renderable the attribute is only stored.
        if (name.toLowerCase().equals("disable")) {
            if (getRenderable() instanceof GroupBox) {
                GroupBox dt = (GroupBox) getRenderable();
                dt.setEnabledDeferred(value.equals("false") ? true : false);
            }
        }
    }
}
