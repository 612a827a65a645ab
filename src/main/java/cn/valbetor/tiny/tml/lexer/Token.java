package cn.valbetor.tiny.tml.lexer;

/**
 * TML lexical unit. Codes: -1 line break, 2 comment start, 3 comment end, 4 start tag, 5 end tag,
 * 6 text, 7 attribute name, 8 attribute value.
 */
public class Token {
    public int type;
    public String value;

    public Token(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "[" + type + "," + value + "]";
    }
}
