/*
 * Keeps a sheet's rules in insertion order, and separately those whose selector is a
 * ClassSelector. Equality and hash use only origin, so two sheets with the same origin are equal.
 */
package cn.valbetor.tiny.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StyleSheet implements Serializable {
	private List<Rule> rules = new ArrayList<Rule>();
	private List<Rule> classRules = new ArrayList<Rule>();
	private String origin;
	private int order = 0;

	public StyleSheet(String origin) {
		this.origin = origin;
	}

	/**
	 * Only the top-level selector is checked. A rule whose selector is a group or descendant
	 * containing a class is stored only in rules.
	 */
	public void addRule(Rule r) {
		rules.add(r);
		if (r.getSelector() instanceof ClassSelector) {
			classRules.add(r);
		}
	}

	public List<Rule> getClassRules() {
		return classRules;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * the order, as the index this sheet takes in its document's list
	 */
	public int getIndex() {
		return order;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StyleSheet) {
			StyleSheet sheet = (StyleSheet) obj;
			return this.origin.equals(sheet.origin);
		}
		// An object that is not a StyleSheet falls back to identity comparison.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return origin.hashCode();
	}

}
