/*
 * Section element that starts full width when no CSS properties exist yet.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;

public class SectionElement extends TmlElement {
	public SectionElement() {
		if (this.cssProperties == null) {
			this.cssProperties = new CSSProperties();
			this.cssProperties.setPropertyValue("width", "100%");
		}
	}
}
