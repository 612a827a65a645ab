/*
 * Holds one lexical unit from the CSS tokenizer: an integer type code and its text, which can be
 * replaced after creation.
 */
package cn.valbetor.tiny.frame.css.parser;

/**
 * css词法单元
 * 
 */
public class CssToken {
	public final int type;
	public String text;

	private int line = -1;

	public CssToken(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public void setText(String t) {
		text = t;
	}

	@Override
	public String toString() {
		String t = "";

		// Only codes 7, 2, 3 and 4 get a label; any other code, such as a brace or line break,
		// prints with an empty label, e.g. "[,{]".
		if (type == 7)
			t = "SELECTOR";
		else if (type == 2)
			t = "COMMENT";
		else if (type == 3)
			t = "NAME";
		else if (type == 4)
			t = "VALUE";
		String s = "[" + t + "," + text + "]";
		return s;
	}
}
