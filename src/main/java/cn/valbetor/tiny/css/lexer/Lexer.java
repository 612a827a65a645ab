package cn.valbetor.tiny.css.lexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Lexer {
	public static int lineNumber = 1;
	private char[] chars;
	public List<Token> tokens = new ArrayList<Token>();
	private boolean eof = false;
	private long position = 0;
	private boolean inComment = false;
	private boolean inBlock = false;
	/**
	 * Set when a selector word begins and cleared by ",", ">" and "{", so a space becomes a
	 * descendant token only after a word.
	 */
	private boolean inWord = false;

	public Lexer(String css) {
		chars = css.toCharArray();
	}

	public List getTokens() {
		return tokens;
	}

	public void tokenize() throws Exception {
		while (!eof) {
			char c0 = nextChar();
			if (inComment) {
				unread();
				continue;
			}

			if ('\uffff' == c0) {
				eof = true;
				break;
			}

			if ('\t' == c0) {

			} else if ('\r' == c0) {

				// CR followed by LF becomes a single "\r\n" line-break token (type -1) and counts
				// as one line. A lone CR is emitted alone.
				char z0 = nextChar();
				String text = "" + c0;
				if ('\n' == z0) {
					text += z0;
				} else {
					unread();
				}
				tokens.add(new Token(-1, text));
				lineNumber++;
			} else if ('\n' == c0) {
				// LF followed by CR is treated the same way, as one token and one line.
				char z0 = nextChar();
				String text = "" + c0;
				if ('\r' == z0) {
					text += z0;
				} else {
					unread();
				}
				tokens.add(new Token(-1, text));
				lineNumber++;
			} else if ('/' == c0) {
				// A "/" not followed by "*" produces no token. Only the peeked char is pushed
				// back.
				char z0 = nextChar();
				if ('*' == z0) {
					inComment = true;
					readComment(position);
				} else {
					unread();
				}
			} else if (',' == c0) {
				inWord = false;
				tokens.add(new Token(100, ","));
			} else if (' ' == c0) {
				// a space between two selector words is a descendant combinator
				if (inWord) {
					// Peeks one char: "_", ".", "#", a letter or a digit emits token 101. Either
					// way the peeked char is pushed back so it is read normally.
					char z0 = nextChar();
					if (z0 == '_'
							|| z0 == '.'
							|| z0 == '#'
							|| Character.isLetterOrDigit(z0)) {
						tokens.add(new Token(101, " "));
						unread();
					} else {
						unread();
					}
				}

			} else if ('>' == c0) {
				inWord = false;
				tokens.add(new Token(102, ">"));

			} else if ('+' == c0) {
				tokens.add(new Token(103, "+"));

			} else if (':' == c0) {
				tokens.add(new Token(104, ":"));

			} else if ('{' == c0) {
				inWord = false;
				inBlock = true;
				tokens.add(new Token(5, "{"));
				readBlock(position);
			} else if (inBlock) {

			} else {
				// the first char is kept as is, which keeps a '.' or '#' prefix; letters, digits,
				// '_' and '-' follow, so ".a-b" stays one word
				StringBuilder sb = new StringBuilder();
				// Example: "div.x" yields word "div", then the loop restarts at "." and yields
				// ".x". That gives two type-7 tokens with no combinator between them.
				if (c0 == '_'
						|| Character.isLetterOrDigit(c0)) {
					inWord = true;
				}
				sb.append(c0);
				char z0;
				while (true) {
					z0 = nextChar();
					if (z0 == '_' || z0 == '-'
							|| Character.isLetterOrDigit(z0)) {
						inWord = true;
						sb.append(z0);
					} else {
						unread();
						tokens.add(new Token(7, sb
								.toString()));
						break;
					}
				}
			}
		}
	}

	/**
	 * Name chars ("-", letters, digits) accumulate until the first ":", which emits token 3 and
	 * skips the spaces after it. Value chars accumulate until ";", which emits token 4 and then
	 * token 8. Inside a value, a run of spaces ends one value part. Example: "margin: 0 auto;"
	 * gives values "0" and "auto".
	 */
	private void readBlock(long position2) throws Exception {

		boolean propValueFlag = false;
		boolean propNameFlag = true;
		StringBuilder sbPN = new StringBuilder();
		StringBuilder sbPV = new StringBuilder();

		while (true) {

			char c0 = nextChar();

			// At end of input it returns without emitting "}" and leaves inBlock set.
			if ('\uffff' == c0) {
				return;
			} else if ('/' == c0) {
				char z0 = nextChar();
				if ('*' == z0) {
					readComment(position2);
					continue;
				} else {
					if (propNameFlag) {
						sbPN.append(z0);
						unread();
					}
					if (propValueFlag) {
						sbPV.append(c0);
						sbPV.append(z0);
					}
				}
			} else if (':' == c0) {
				// A ":" inside a value stays part of the value text.
				if (propValueFlag) {
					sbPV.append(c0);
				} else {
					while (true) {
						char z0 = nextChar();
						if (' ' != z0) {
							break;
						}
					}
					unread();
					tokens.add(new Token(3, sbPN
							.toString()));
					sbPN = new StringBuilder();
					propValueFlag = true;
					propNameFlag = false;
				}
			} else if (';' == c0) {
				tokens.add(new Token(4, sbPV
						.toString()));
				tokens.add(new Token(8, ";"));
				sbPV = new StringBuilder();
				propValueFlag = false;
				propNameFlag = true;
			} else if ('}' == c0) {
				break;
			} else if (' ' == c0) {
				if (propValueFlag) {
					char z0 = nextChar();
					if (' ' == z0) {
						unread();
						continue;
					} else {
						unread();
						tokens.add(new Token(4, sbPV
								.toString()));
						sbPV = new StringBuilder();
						propValueFlag = true;
					}
				}
			} else {
				if (propNameFlag) {

					if (c0 == '-'
							|| Character.isLetterOrDigit(c0)) {
						sbPN.append(c0);
					}
				}
				if (propValueFlag)
					sbPV.append(c0);

			}
		}
		// Reached only through "}". A final declaration without ";" still gets its trimmed value
		// and a ";" token, so each name is followed by an end.
		if (propValueFlag) {
			tokens.add(new Token(4, sbPV.toString().trim()));
			tokens.add(new Token(8, ";"));
			sbPV = new StringBuilder();
		}
		inBlock = false;
		tokens.add(new Token(6, "}"));
	}

	/**
	 * The comment token is added before reading, so it precedes later tokens, and its text is
	 * filled in at the end. A "*" not followed by "/" is kept, and the char after it is read
	 * again. An unclosed comment runs to the end of input.
	 */
	private void readComment(long position0) throws Exception {
		StringBuilder sbcomment = new StringBuilder();
		Token ct = new Token(2, "");
		tokens.add(ct);
		while (true) {

			char c1 = nextChar();
			if ('\uffff' == c1) {
				inComment = false;
				break;
			} else if ('*' == c1) {
				char z0 = nextChar();
				if ('/' == z0) {
					inComment = false;
					break;
				}

				sbcomment.append("*");
				unread();
				continue;
			}
			sbcomment.append(c1);
		}
		ct.setText(sbcomment.toString());
	}

	private char nextChar() throws IOException {
		char rt;
		if (position >= 0 && position < chars.length)
			rt = chars[(int) position];
		else
			rt = '\uffff';
		position++;
		return rt;
	}

	public void unread() throws Exception {
		this.rewind(1);
	}

	public void rewind(int nChars) throws Exception {
		// Clamps the cursor at 0 so it never goes negative.
		if (position - nChars <= 0) {
			position = 0;
		} else {
			position -= nChars;
		}
	}
}
