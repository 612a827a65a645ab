/*
 * Replays the Lexer's token list as calls on a TmlHandler, between startDocument and endDocument.
 * Tokens are read in order through index, which is never reset, so a second parse call sees no
 * tokens. An attribute name is held until its value token arrives. A name left without a value is
 * reported with a null value when the next start tag, end tag or attribute name comes. Line-break
 * tokens (-1) fall to default and are dropped.
 */
package cn.valbetor.tiny.tml.parser;

import cn.valbetor.tiny.tml.lexer.Token;

import java.util.List;

/**
 * html parser
 */
public class TmlParser {

    private List<Token> tokens;
    private TmlHandler  handler;

    private int index = 0;

    public TmlParser(List<Token> tokens, TmlHandler handler) {
        this.tokens = tokens;
        this.handler = handler;
    }

    /**
     * parse html
     *
     */
    public void parse() {

        handler.startDocument();

        boolean isEmpty = false;
        String attrName = null;
        String attrValue = null;

        for (Token token = null; (token = nextToken()) != null; ) {

            // find start tag，end tag and empty tag
            switch (token.type) {
                case 4:    //start tag
                    if (attrName != null) {
                        handler.attribute(attrName, null);
                        attrName = null;
                    }
                    handler.startElement(token.value);
                    break;

                case 5:    //end tag
                    if (!isEmpty && (attrName != null)) {
                        handler.attribute(attrName, null);
                        attrName = null;
                    }
                    handler.endElement(token.value);
                    break;

                case 7:    //attribute name
                    // A previous name that got no value is reported with null before the new one
                    // is held.
                    if (attrName != null) {
                        handler.attribute(attrName, null);
                    }
                    attrName = token.value;
                    break;

                case 8:    //attribute value
                    attrValue = token.value;
                    handler.attribute(attrName, attrValue);
                    attrName = null;
                    break;

                case 6:    //text
                    handler.text(token.value);
                    break;

                case 2:    //comment start
                    handler.startComment();
                    break;

                case 3:    //comment end
                    handler.endComment();
                    break;

                default:

            }

        }

        handler.endDocument();

    }

    private Token nextToken(){

        // Returns null once all tokens are used, which ends the loop in parse.
        if(index >= tokens.size()){
            return null;
        }else{
            return tokens.get(index++);
        }

    }

}
