/*
 * Callback interface for CSS parse events: stylesheet start and end, selectors, blocks, property
 * and value declarations, and identifiers.
 */
package cn.valbetor.tiny.frame.css.syntax;

import cn.valbetor.tiny.frame.css.Evaluator;

/**
 * Receives the events of CssParser and CssReader.
 */
public interface ParseHandler {
	void startStylesheet();

	void addSelector(Evaluator selector);

	void startBlock();

	void endBlock();

	void addProperty(String property);

	void addValue(String value);

	void endDeclaration();

	void addIdentifier(String identifier);

	void endStylesheet();
}
