package cn.valbetor.tiny.frame.css.syntax;

import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.css.Evaluator;
import cn.valbetor.tiny.frame.css.Rule2;
import cn.valbetor.tiny.frame.css.Stylesheet;

/**
 * Builds a Stylesheet from parse events. CssParser sends the selector before its block, CssReader
 * after the declarations; both orders end with the selector set when endBlock adds the rule.
 */
public class StyleSheetBuilder implements ParseHandler {
	private Stylesheet stylesheet;
	private Evaluator selector;
	private Rule2 rule;
	private Declaration2 declaration;

	public Stylesheet getStylesheet() {
		return stylesheet;
	}

	@Override
	public void startStylesheet() {
		stylesheet = new Stylesheet();
	}

	@Override
	public void addSelector(Evaluator selector) {
		if (rule != null) {
			rule.setSelector(selector);
		} else {
			this.selector = selector;
		}
	}

	@Override
	public void startBlock() {
		rule = new Rule2();
		rule.setSelector(selector);
		selector = null;
	}

	@Override
	public void endBlock() {
		if (rule != null) {
			stylesheet.addRule(rule);
			rule = null;
		}
	}

	@Override
	public void addProperty(String property) {
		declaration = new Declaration2(rule);
		declaration.setProperty(property);
	}

	@Override
	public void addValue(String value) {
		if (declaration != null) {
			declaration.addValue(value);
		}
	}

	@Override
	public void endDeclaration() {
		if (rule != null && declaration != null) {
			rule.addDeclaration(declaration);
		}
		declaration = null;
	}

	@Override
	public void addIdentifier(String identifier) {
		// comment text: nothing to keep
	}

	@Override
	public void endStylesheet() {
	}
}
