/*
 * Base selector: matches compares one element's id, class or tag name with value, depending on the
 * numeric type. toCss returns an empty string here for subclasses to override. parent is set by
 * DescendantSelector on its right operand.
 */
package cn.valbetor.tiny.css;

import cn.valbetor.tiny.tml.dom.Element;

import java.io.Serializable;

public class Selector implements Serializable {
	final long serialVersionUID = -1807663520598210509L;

	public int type;

	protected String value;

	protected Selector parent;

	public String getValue() {
		return value;
	}

	public Selector getParent() {
		return parent;
	}



	public boolean matches(Element element) {
		boolean flag = false;
		switch (type) {
		case 0: // id selector
			if (element.getAttribute("id") != null
					&& element.getAttribute("id").equals(getValue()))
				flag = true;
			break;
		case 1: // class selector
			String clazz = element.getAttribute("class");
			if (clazz != null) {
				// A class attribute containing spaces is split on single spaces, and any part
				// equal to value matches. Example: "btn big" matches value "big" but not "bi".
				if (clazz.contains(" ")) {
					String[] clazzs = clazz.split(" ");
					for (int i = 0; i < clazzs.length; i++) {
						if (clazzs[i].equals(getValue())) {
							flag = true;
							break;
						}
					}
				} else if (clazz.equals(getValue())) {
					flag = true;
				}
			}
			break;
		case 2: // type selector
			if (element.getTagName() != null
					&& element.getTagName().equals(getValue()))
				flag = true;
			break;
		// Type 3, and any type not listed here, leaves flag false.
		case 3:

			break;
		}
		return flag;
	}

	public String toCss() {
		return "";
	}

}
