package cn.valbetor.tiny.css.lexer;

/**
 * The CSS lexer under the name its callers use.
 */
public class CssLexer extends Lexer {
	public CssLexer(String css) {
		super(css);
	}
}
