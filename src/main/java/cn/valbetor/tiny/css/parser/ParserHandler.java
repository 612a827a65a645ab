/*
 * Callbacks for one style sheet, from start to end, for each rule, its block and each declaration
 * with its values.
 */
package cn.valbetor.tiny.css.parser;

import cn.valbetor.tiny.css.Selector;

/**
 * Receives the events of the CSS Parser.
 */
public interface ParserHandler {
	void startStyleSheet();

	void endStyleSheet();

	void comment(String comment);

	void startRule(Selector selector);

	void startBlock();

	void endBlock();

	void startDeclaration(String name);

	void addValue(String value);

	void endDeclaration();
}
