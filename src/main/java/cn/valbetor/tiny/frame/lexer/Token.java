package cn.valbetor.tiny.frame.lexer;

/**
 * One markup token: -1 line break, 2 comment start, 3 comment end, 4 open tag, 5 close tag,
 * 6 text, 7 attribute name, 8 attribute value.
 */
public class Token {
	public final int type;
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
		return type + ":" + value;
	}
}
