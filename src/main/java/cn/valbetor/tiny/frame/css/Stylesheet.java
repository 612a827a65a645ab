/*
 * Collects rules in insertion order and keeps a second list of only those whose selector is a
 * ClassEvaluator, so class rules can be read without scanning every rule.
 */
package cn.valbetor.tiny.frame.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Stylesheet implements Serializable {
	final long serialVersionUID = -1807663520598210509L;
	private final List<Rule2> rules;

	private final List<Rule2> classRules;

	public Stylesheet() {
		this.rules = new ArrayList<Rule2>();
		this.classRules = new ArrayList<Rule2>();
	}

	public List<Rule2> getClassRules() {
		return this.classRules;
	}

	public void addRule(Rule2 rule) {
		this.rules.add(rule);
		// Checked only when the rule is added, so a selector set on the rule afterwards doesn't
		// move it into or out of classRules.
		if ((rule.getSelector() instanceof ClassEvaluator)) {
			this.classRules.add(rule);
		}
	}

	public List<Rule2> getRules() {
		return rules;
	}

}
