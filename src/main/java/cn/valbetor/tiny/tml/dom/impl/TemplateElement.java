/*
 * Template element that defaults to full width; WidgetElement attaches it without building UI.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;

public class TemplateElement extends TmlElement {
	public TemplateElement(){
		if(this.cssProperties == null){
			this.cssProperties = new CSSProperties();
			this.cssProperties.setPropertyValue("width","100%");
		}
	}
}
