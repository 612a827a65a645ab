/*
 * Option element whose default style is font size 14, black text and padding "10 5", set only when
 * no CSS properties exist yet.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;

public class OptionElement extends TmlElement {
	public OptionElement(){
		if(this.cssProperties == null){
			this.cssProperties = new CSSProperties();
			this.cssProperties.setPropertyValue("font-size","14");
			this.cssProperties.setPropertyValue("color","#000000");
			this.cssProperties.setPropertyValue("padding","10 5");
		}
	}
}
