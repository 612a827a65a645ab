/*
 * Turns TML markup into a flat list of Tokens that TmlParser reads by type. tokenize moves one
 * cursor over chars with nextChar and unreadChar. It skips blanks, emits line-break tokens itself
 * and hands the rest to readStartTag, readEndTag or readText. readStartTag calls readAttrName,
 * which calls readAttrValue, so a tag yields its start token followed by name/value pairs in
 * source order. The inComment flag is set by tokenize and cleared by readText, and it routes
 * comment bodies into text tokens.
 */
package cn.valbetor.tiny.tml.lexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * html lexical analysis
 * <pre>
 * token types: -1 line break, 2 comment start, 3 comment end, 4 start tag,
 * 5 end tag, 6 text, 7 attribute name, 8 attribute value
 * </pre>
 */
public class Lexer {

    /**
     * Static, so it counts line-break tokens from every Lexer instance together.
     */
    public static int lineCount = 1;
    public List<Token> tokens = new ArrayList<Token>();

    private boolean atEnd = false;
    private char[] chars;
    private long position = 0;
    private boolean inComment = false;

    public Lexer(String html) {
        // The three entities are decoded once, before scanning, so their results take part in
        // tokenizing. &amp; goes first, so "&amp;lt;" becomes "&lt;", which readText later turns
        // into '<'.
        chars = html.replaceAll("&amp;", "&").replaceAll("&apos;", "\"").replaceAll("&gt;", ">").toCharArray();
    }

    public List getTokens(){
        return this.tokens;
    }

    public void tokenize() throws Exception {

        StringBuilder sb = new StringBuilder();
        StringBuilder attrSB = new StringBuilder();
        while (!atEnd) {
            char c = nextChar();

            if (inComment) {
                // The char just read is put back so that readText sees the comment body from its
                // first char.
                unreadChar();
                readText(position);
                continue;
            }

            if ('\uffff' == c) {
                atEnd = true;
                break;
            } else if ('\t' == c || ' ' == c) {

            } else if ('\r' == c) {

                // A "\r\n" pair gives one line-break token holding both chars and counts one line.
                // A lone '\r' is a token by itself, and the char after it is put back.
                c = nextChar();
                String line = c + "";
                if ('\n' != c) {
                    unreadChar();
                }else{
                    line = line + c;
                }

                tokens.add(new Token(-1, line));    //line break
                lineCount++;

            } else if ('\n' == c) {

                // The same applies to '\n' followed by '\r'. "\n\n" gives two tokens, because the
                // second '\n' is put back.
                c = nextChar();
                String line = c + "";
                if ('\r' != c) {
                    unreadChar();
                }else{
                    line = line + c;
                }

                tokens.add(new Token(-1, line));    //line break
                lineCount++;

            } else if ('/' == c) {

                if ('>' == c) {
                    readEndTag(position);
                } else {
                    unreadChar();
                    readText(position);
                }

            } else if ('<' == c) {

                // After '<', a '/' starts an end tag and "!--" starts a comment. Any other char is
                // put back and becomes the first char of a start-tag name.
                c = nextChar();
                if ('/' == c) {
                    readEndTag(position);
                } else if ('!' == c) {
                    c = nextChar();
                    if ('-' == c) {
                        c = nextChar();
                        if ('-' == c) {
                            // Both dashes are put back, and the next loop pass, with inComment
                            // set, feeds them to readText. So "<!--hi-->" yields "<!--", the text
                            // "--hi" and "-->".
                            unreadChar();
                            unreadChar();
                            tokens.add(new Token(2, "<!--"));    //comment start
                            inComment = true;
                        } else {
                            // Not a comment: the three unreads leave position on '!', so the text
                            // token starts there and the '<' is not part of it.
                            unreadChar();
                            unreadChar();
                            unreadChar();
                            readText(position);
                        }
                    } else {
                        unreadChar();
                        unreadChar();
                        readText(position);
                    }
                } else {
                    unreadChar();
                    readStartTag(position);
                }

            } else {

                // Any other char begins text. Leading blanks were already skipped by the loop, so
                // "  hi" after a tag gives the text "hi".
                unreadChar();
                readText(position);

            }

        } // end while

    }

    /**
     * Reads the name up to '>' or the end of input and consumes the '>'. Spaces are kept, so "</a
     * >" gives the end token "a ".
     */
    private void readEndTag(long position) throws Exception {

        StringBuilder sb = new StringBuilder();
        char c;

        while (true) {

            c = nextChar();

            if ('\uffff' == c || '>' == c) {
                break;
            }
            sb.append(c);
        }

        tokens.add(new Token(5, sb.toString()));    //end tag

    }

    /**
     * On '=' it adds the trimmed name token and then reads its value. On '>' or "/>" it puts those
     * chars back so that readStartTag sees the tag end. A name with no '=' before the tag end adds
     * no token.
     */
    private void readAttrName(long position) throws Exception {

        StringBuilder sb = new StringBuilder();
        char c;

        while (true) {

            c = nextChar();

            if ('\uffff' == c) {                //markup data end
                break;
            } else if ('=' == c) {                    //read attr name
                Token token = new Token(7, "");
                tokens.add(token);
                token.setValue(sb.toString().trim());
                readAttrValue(position);
                break;
            } else if ('>' == c) {
                unreadChar();
                break;
            } else if ('/' == c) {
                c = nextChar();
                if ('>' == c) {
                    unreadChar();
                    unreadChar();
                    break;
                }
            } else {
                sb.append(c);
            }

        } // end while
    }

    /**
     * Single quotes are not delimiters, only double quotes. Spaces before the opening quote are
     * dropped. Other chars before it are kept. Example: ="a b" gives "a b". &nbsp; and &lt; are
     * decoded only here.
     */
    private void readAttrValue(long position) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean begin = true;
        char c;

        while (true) {

            c = nextChar();

            if ('\uffff' == c) {
                break;
            } else if (' ' == c) {
                if (!begin) {
                    sb.append(c);
                }
                continue;
            } else if ('"' != c) {
                sb.append(c);
                continue;
            } else if (begin) {
                begin = false;
            } else {
                break;
            }

        }

        String val = sb.toString().replaceAll("&nbsp;", " ");
        val = val.replaceAll("&lt;", "<");

        tokens.add(new Token(8, val));    //attribute value

    }

    /**
     * The start token is added first and its name is filled in only after the tag ends, so
     * attribute tokens follow it. Example: <a x="1"/> gives start "a", name "x", value "1", end
     * "a".
     */
    private void readStartTag(long position) throws Exception {

        StringBuilder sb = new StringBuilder();
        char c;

        Token startTag = new Token(4, "");
        tokens.add(startTag);

        while (true) {
            c = nextChar();

            if ('\uffff' == c) {                //markup data end
                break;
            } else if ('/' == c) {                       //markup data end
                // A "/>" adds an end token with the same name, so a self-closing tag reads as an
                // open followed by a close.
                c = nextChar();
                if ('>' == c) {                        //self-closing tag, e.g. id="value"/>
                    tokens.add(new Token(5, sb.toString()));
                }
                break;
            } else if ('>' == c) {                       //markup data end
                break;
            } else if (' ' == c || '\t' == c) {             //read attr name
                readAttrName(position);
            } else if ('\r' == c || '\n' == c) {
                readAttrName(position);
            } else {
                sb.append(c);
            }

        } // end while

        startTag.setValue(sb.toString().trim());
    }

    /**
     * Reads text up to a '<' (put back for tokenize) or the end of input; inside a comment a '<'
     * is kept. "-->" ends the text, adds a comment-end token and clears inComment. Single dashes
     * are kept by stepping back over the lookahead chars.
     */
    private void readText(long position) throws Exception {

        StringBuilder body = new StringBuilder();
        Token textToken = new Token(6, "");
        tokens.add(textToken);
        char c;

        while (true) {
            c = nextChar();

            if ('\uffff' == c) {
                break;
            } else if ('<' == c) {
                if (inComment) {
                    body.append(c);
                } else {
                    unreadChar();
                    break;
                }

            } else if ('-' == c) {
                c = nextChar();
                if ('-' == c) {
                    c = nextChar();
                    if ('>' == c) {
                        tokens.add(new Token(3, "-->"));    //comment end
                        inComment = false;
                        break;
                    } else {
                        unreadChar();
                        unreadChar();
                        body.append('-');
                    }
                } else {
                    unreadChar();
                    body.append('-');
                }

            } else if ('\r' == c || '\n' == c) {
                body.append(c);

            } else if (' ' == c) {
                body.append(c);

            } else {
                body.append(c);
            }

        } // end while

        textToken.setValue(body.toString().replaceAll("&lt;", "<"));

    }

    /**
     * read next char
     *
     * @return '\uffff' at end of input, otherwise the current char
     * @throws IOException
     */
    private char nextChar() throws IOException {
        char c = '\uffff';

        if (position >= 0 && position < chars.length) {
            c = chars[(int) position];
        }
        position++;

        return c;
    }

    public void unreadChar() throws Exception {
        unreadChars(1);
    }

    public void unreadChars(int num) throws Exception {
        if ((position - num) <= 0) {
            position = 0;
        } else {
            position -= num;
        }
    }

}
