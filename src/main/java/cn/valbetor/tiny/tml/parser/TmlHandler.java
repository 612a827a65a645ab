/*
 * Callbacks a parser raises in order: document bounds, comment bounds, element start and end, each
 * attribute and text.
 */
package cn.valbetor.tiny.tml.parser;

/**
 * Receives the events of TmlParser.
 */
public interface TmlHandler {
    void startDocument();

    void endDocument();

    void startComment();

    void endComment();

    void startElement(String tagName);

    void endElement(String tagName);

    void attribute(String name, String value);

    void text(String text);
}
