/*
 * Base selector test: matches compares an element with value according to the numeric type, and
 * parent links an evaluator to an enclosing combinator.
 */
package cn.valbetor.tiny.frame.css;

import cn.valbetor.tiny.frame.dom.Element2;

import java.io.Serializable;

public class Evaluator implements Serializable {
	final long serialVersionUID = -1807663520598210509L;

	/**
	 * In matches, 0 is id, 1 is class and 2 is tag; any other type makes matches return false.
	 */
	public int type;

	protected String value;
	Evaluator parent;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	boolean matches(Element2 element) {
		boolean result = false;
		switch (type) {
		case 0: // id selector
			if (element.getAttribute("id") != null
					&& element.getAttribute("id").equals(this.getValue())) {
				result = true;
			}
			break;
		case 1: // class selector
			// The class attribute is split on single spaces, so "btn primary" matches the value
			// "primary"; with no space the whole attribute must equal value.
			String classValue = element.getAttribute("class");
			if (classValue != null) {
				if (classValue.contains(" ")) {
					String[] classes = classValue.split(" ");
					for (String c : classes) {
						if (c.equals(this.getValue())) {
							result = true;
							break;
						}
					}
				} else {
					if (classValue.equals(this.getValue())) {
						result = true;
					}
				}
			}
			break;
		case 2: // tag selector
			if (element.getLocalName() != null && element.getLocalName().equals(this.getValue())) {
				result = true;
			}
			break;
		}

		return result;
	}

	public Evaluator getParent() {
		return this.parent;
	}
}
