/*
 * Holds one CSS property name and its values for a rule, keeping the values in the order addValue
 * receives them. getProperty and toCSS both join the values with single spaces, and getProperty
 * also caches the joined text.
 */
package cn.valbetor.tiny.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Declaration implements Serializable {
	final long serialVersionUID = -1807663520598210509L;
	private String propertyName;
	private List<String> propertyValues = new ArrayList<String>();;
	private String valueString;
	private Rule parentRule;

	public Declaration(Rule parentRule) {
		this.parentRule = parentRule;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void addValue(String value) {
		this.propertyValues.add(value);
	}

	/**
	 * The name argument is not used. The first call joins the values, with a space between each
	 * pair and none at the end, and stores the result in valueString. Every later call returns
	 * that stored string.
	 */
	public String getProperty(String name) {
		if (valueString != null) {
			return valueString;
		} else {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (String v : propertyValues) {
				i++;
				if (i == propertyValues.size()) {
					sb.append(v);
				} else {
					sb.append(v + " ");
				}
			}
			valueString = sb.toString();
			return valueString;

		}
	}

	public CssProperty getCSSProperty(String name) {

		return null;
	}

	/**
	 * Example: name "margin" with values "0" and "auto" gives "margin:0 auto;". With no values it
	 * gives "margin:;".
	 */
	public String toCSS() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String v : propertyValues) {
			i++;
			if (i == propertyValues.size()) {
				sb.append(v);
			} else {
				sb.append(v + " ");
			}

		}
		return propertyName + ":" + sb.toString() + ";";
	}

}
