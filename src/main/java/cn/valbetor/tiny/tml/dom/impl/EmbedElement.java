package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.ui.embed.Embed;

/**
 * TML's DOM element for embed: its box is the Embed chosen by classid, which gets the element's
 * param children (name, value) once attached, and values set from script.
 */
public class EmbedElement extends TmlElement {

	public void onAttached() {
		if (!(renderable instanceof Embed)) {
			return;
		}
		for (Node n : getChildNodes()) {
			if ("param".equals(n.getNodeName())) {
				((Embed) renderable).setParam(n.getAttribute("name"), n.getAttribute("value"));
			}
		}
	}

	public void setParamValue(String key, Object value) {
		if (renderable instanceof Embed) {
			// Text goes to the String overload, objects and numbers to the Object one.
			if (value instanceof String) {
				((Embed) renderable).setParam(key, (String) value);
			} else {
				((Embed) renderable).setParam(key, value);
			}
		}
	}

	/**
	 * the Embed itself is destroyed with the box right after this
	 */
	public void onDestroyEmbed() {
	}
}
