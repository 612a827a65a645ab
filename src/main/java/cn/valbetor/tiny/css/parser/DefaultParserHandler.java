/*
 * Builds a StyleSheet from parser callbacks. startStyleSheet creates the sheet with the source as
 * its origin, and startRule creates a Rule and adds it to the sheet immediately. Each declaration
 * is created by startDeclaration, filled by addValue and attached to the current rule by
 * endDeclaration. The callbacks must arrive in that order, since each uses the object the previous
 * one set. Comments and block boundaries are ignored.
 */
package cn.valbetor.tiny.css.parser;

import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.css.Rule;
import cn.valbetor.tiny.css.Selector;
import cn.valbetor.tiny.css.StyleSheet;

public class DefaultParserHandler implements ParserHandler {

	private StyleSheet styleSheet;
	private Rule currentRule;
	private Declaration currentDeclaration;
	private final String handlerName = "DefaultParserHandler";
	private String source = "";

	public DefaultParserHandler(String source) {
		this.source = source;
	}

	public StyleSheet getStyleSheet() {
		return styleSheet;
	}

	@Override
	public void startStyleSheet() {
		styleSheet = new StyleSheet(source);
	}

	@Override
	public void endStyleSheet() {

	}

	@Override
	public void comment(String comment) {

	}

	@Override
	public void startRule(Selector selector) {
		currentRule = new Rule();
		currentRule.addSelector(selector);
		styleSheet.addRule(currentRule);
	}

	@Override
	public void startBlock() {

	}

	@Override
	public void endBlock() {

	}

	@Override
	public void startDeclaration(String name) {

		currentDeclaration = new Declaration(currentRule);
		currentDeclaration.setPropertyName(name);
	}

	@Override
	public void addValue(String value) {
		currentDeclaration.addValue(value);
	}

	@Override
	public void endDeclaration() {
		currentRule.addDeclaration(currentDeclaration);
	}

}
