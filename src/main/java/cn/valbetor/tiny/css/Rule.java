/*
 * Groups one selector with its declarations, kept in insertion order, and writes them back as CSS
 * text. toCSS renders "selector{declarations}", and toCSSWithType prefixes the selector's numeric
 * type and a space.
 */
package cn.valbetor.tiny.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Rule implements Serializable {
	final long serialVersionUID = -1807663520598210509L;
	private Selector selector;
	private List<Declaration> declarations = new ArrayList<Declaration>();
	private Rule parentRule;
	private StyleSheet styleSheet;

	/**
	 * Replaces any earlier selector, so a rule holds only one, which may be a composite such as a
	 * SelectorGroup.
	 */
	public void addSelector(Selector selector) {
		this.selector = selector;
	}

	public void addDeclaration(Declaration r) {
		declarations.add(r);
	}

	public Selector getSelector() {
		return selector;
	}

	public List<Declaration> getDeclarations() {
		return declarations;
	}

	public String toCSSWithType() {
		StringBuilder sb = new StringBuilder();
		// Requires a selector to have been set. Example: a group of type 6 rendering "a,b" gives
		// "6 a,b{...}".
		sb.append(selector.type + " " + selector.toCss());
		sb.append("{");
		for (Declaration d : declarations) {
			sb.append(d.toCSS());
		}
		sb.append("}");
		return sb.toString();
	}

	public String toCSS() {
		StringBuilder sb = new StringBuilder();
		sb.append(selector.toCss());
		sb.append("{");
		for (Declaration d : declarations) {
			sb.append(d.toCSS());
		}
		sb.append("}");
		return sb.toString();
	}

}
