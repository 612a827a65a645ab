package cn.valbetor.tiny.frame.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs one selector evaluator with the declarations of its block, kept in the order added.
 * getDeclarations returns the list itself, so callers that add to it change the rule.
 */
public class Rule2 implements Serializable {
	final long serialVersionUID = -1807663520598210509L;
	private Evaluator selector;
	private final List<Declaration2> declarations;

	public Rule2() {
		this.declarations = new ArrayList<Declaration2>();
	}

	public Evaluator getSelector() {
		return selector;
	}

	public void addDeclaration(Declaration2 declaration) {
		this.declarations.add(declaration);
	}

	public void setSelector(Evaluator selector) {
		this.selector = selector;
	}

	public List<Declaration2> getDeclarations() {
		return declarations;
	}
}
