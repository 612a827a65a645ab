package cn.valbetor.tiny.frame.parser;

/**
 * Receives the markup events that TokenDispatcher reads from the token list.
 */
public interface HtmlHandler {
	void startDocument();

	void startElement(String tagName);

	void addAttribute(String key, String value);

	void endElement(String tagName);

	void addText(String text);

	void startComment();

	void endComment();

	void endDocument();
}
