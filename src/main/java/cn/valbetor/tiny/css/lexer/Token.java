package cn.valbetor.tiny.css.lexer;

/**
 * CSS lexical unit. Codes: -1 line break, 2 comment, 3 property name, 4 value, 5 '{', 6 '}',
 * 7 selector word, 8 ';', 100 ',', 101 descendant, 102 '>', 103 '+', 104 ':'.
 */
public class Token {
	public int type;
	public String text;

	public Token(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "[" + type + "," + text + "]";
	}
}
