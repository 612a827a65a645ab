/*
 * Turns a CSS string into a flat list of typed CssToken objects by moving a single cursor over a
 * char array. tokenize drives the scan for selectors, combinators, line breaks and comments. On
 * '{' it hands the same cursor to parseBlock, which emits property names, values and semicolons
 * until '}' and then returns control to tokenize. Reading past the end yields (char) -1, which the
 * main loops take as end of input. Call tokenize once, then read the result from getTokens.
 */
package cn.valbetor.tiny.frame.css.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * 样式解析器
 * 
 */
public class CssTokenizer {
	private final List<CssToken> tokens;
	private boolean finished = false;
	private long position = 0;

	private final char[] input;
	/**
	 * Static, so one count is shared by every instance of the tokenizer and goes on counting from
	 * one input to the next.
	 */
	private static int lineNumber = 1;

	/**
	 * Set just before readComment is called from tokenize; readComment clears it before it
	 * returns.
	 */
	private boolean inComment = false;
	private boolean inBlock = false;
	private boolean inSelector = false;

	public CssTokenizer(String input) {
		tokens = new ArrayList<CssToken>();
		this.input = input.toCharArray();
	}

	/**
	 * Clamps at zero, so stepping back from the start never makes the cursor negative.
	 */
	private void rewind(int how_much) {
		if ((position - how_much) <= 0)
			position = 0;
		else
			position -= how_much;
	}

	/**
	 * comment_start is only passed on to readComment. Returns without a closing token if input
	 * ends inside the block.
	 */
	private void parseBlock(long comment_start) throws Exception {
		boolean in_name = true;
		boolean in_value = false;

		StringBuilder ident = new StringBuilder();
		StringBuilder value = new StringBuilder();
		char c;
		while (true) {

			c = next();
			if (((char) -1) == c) {
				return;
			}
			// A '/' not followed by '*' is kept only inside a value; the char after it is pushed
			// back so it is read again.
			if ('/' == c) {
				c = next();
				if ('*' == c) {
					readComment(comment_start);
					continue;
				} else {
					if (in_value)
						value.append('/');
					this.back();
					continue;
				}
			}
			if (':' == c) {
				if (in_value)
					value.append(c);
				else {
					// Skips the spaces after the colon, then steps back so the first non-space
					// char starts the value.
					while (' ' == ((c = next())))
						;
					back();
					// 3: 属性名
					tokens.add(new CssToken(3, ident.toString()));
					ident = new StringBuilder();
					in_name = false;
					in_value = true;
				}
				continue;
			}
			if (';' == c) {
				// 4: 属性值, 8: 分号; a blank rest after the last space is no value
				if (value.toString().trim().length() > 0)
					tokens.add(new CssToken(4, value.toString()));
				tokens.add(new CssToken(8, ";"));
				value = new StringBuilder();
				in_value = false;
				in_name = true;
				continue;
			}
			if ('}' == c) {
				break;
			}
			// Inside a value, a space ends one value piece: "1px  solid" gives VALUE "1px" then
			// VALUE "solid", because only the last space in a run, the one followed by a
			// non-space, emits a token.
			if (' ' == c) {
				if (in_value) {
					c = next();
					if (' ' == c) {
						back();
						continue;
					}
					back();
					tokens.add(new CssToken(4, value.toString()));
					value = new StringBuilder();
					in_value = true;
				}

				continue;
			}
			// Name chars are limited to '-', letters and digits, so any other char before the
			// colon is dropped.
			if (in_name) {
				if (c == '-' || Character.isLetterOrDigit(c))
					ident.append(c);
			}
			if (in_value) {
				value.append(c);
			}
		}
		// A last declaration with no ';' before '}' still gets its trimmed value and a ';' token.
		if (in_value) {
			if (value.toString().trim().length() > 0)
				tokens.add(new CssToken(4, value.toString().trim()));
			tokens.add(new CssToken(8, ";"));
			value = new StringBuilder();
		}
		inBlock = false;
		// 6: 右花括号
		tokens.add(new CssToken(6, "}"));
	}

	/**
	 * The comment token is added before its body is read, so it keeps its place in the list; its
	 * text is filled in at the end. An unclosed comment runs to the end of input.
	 */
	private void readComment(long startPos) throws Exception {
		StringBuilder sb = new StringBuilder();
		char c;
		// 2: 注释
		CssToken comment = new CssToken(2, "");
		tokens.add(comment);
		while (true) {
			c = next();
			if (((char) -1) == c) {
				inComment = false;
				break;
			}
			if ('*' == c) {
				if ('/' == next()) {
					inComment = false;
					break;
				} else {
					sb.append("*");
					back();
				}
			} else {
				sb.append(c);
			}
		}
		comment.setText(sb.toString());
	}

	/**
	 * The cursor moves forward even past the end, so a back() after end of input only undoes that
	 * one step.
	 */
	private char next() {
		char ret = ((position < 0) || (position >= input.length)) ? ((char) -1)
				: input[(int) position];

		position++;
		return ret;
	}

	private void back() throws Exception {
		rewind(1);
	}

	public List<CssToken> getTokens() {
		return tokens;
	}

	public void tokenize() throws Exception {
		char c;
		while (!finished) {
			c = next();
			if (inComment) {
				back();
				continue;
			}
			if (((char) -1) == c) {
				finished = true;
				break;
			} else if ('\t' == c) {
				continue;
			} else if ('\r' == c) {
				// "\r\n" becomes one line-break token with code -1; a lone '\r' does too, and the
				// char after it is pushed back.
				c = next();
				String t = "";
				t += '\r';
				if ('\n' != c) {
					back();
				} else {
					t += c;
				}
				// -1: 换行
				tokens.add(new CssToken(-1, t));
				lineNumber++;
			} else if ('\n' == c) {
				c = next();
				String str = '\n' + "";
				if ('\r' != c) {
					back();
				} else {
					str += c;
				}
				tokens.add(new CssToken(-1, str));
				lineNumber++;
			} else if ('/' == c) {
				// Outside a block, a '/' not starting a comment is dropped, and the char after it
				// is read again.
				c = next();
				if ('*' == c) {
					inComment = true;
					readComment(position);
					continue;
				} else {
					this.back();
					continue;
				}
			} else if (',' == c) {
				inSelector = false;
				tokens.add(new CssToken(100, ","));
				continue;
			} else if (' ' == c) {
				// A space counts only after selector text; it becomes a descendant token (101)
				// when the next char can start a selector, e.g. "div p". Otherwise it is skipped.
				if (!inSelector)
					continue;
				c = next();
				if ('_' == c || '.' == c || '#' == c
						|| Character.isLetterOrDigit(c)) {
					// 101: 选择器之间的空格
					tokens.add(new CssToken(101, " "));
					back();
					continue;
				} else {
					back();

					continue;
				}
			} else if ('>' == c) {
				inSelector = false;
				tokens.add(new CssToken(102, ">"));
				continue;
			} else if ('+' == c) {
				tokens.add(new CssToken(103, "+"));
				continue;
			} else if (':' == c) {
				tokens.add(new CssToken(104, ":"));
				continue;
			} else if ('{' == c) {
				// parseBlock consumes everything up to and including '}', so the loop resumes
				// after the block.
				inSelector = false;
				inBlock = true;
				// 5: 左花括号
				tokens.add(new CssToken(5, "{"));
				parseBlock(position);
				continue;
			} else {

				if (inBlock) {
					continue;
				}
				// The first char is taken as it is and the following '_', letters and digits are
				// added to it, so ".main" gives SELECTOR ".main". A '-' is not part of the run:
				// "a-b" gives SELECTOR "a" and then SELECTOR "-b".
				StringBuilder current = new StringBuilder();
				if (c == '_' || Character.isLetterOrDigit(c))
					inSelector = true;
				current.append(c);
				while (true) {
					c = next();
					if ('_' == c || Character.isLetterOrDigit(c)) {
						inSelector = true;
						current.append(c);
					} else {
						back();
						// 7: 选择器
						tokens.add(new CssToken(7, current.toString()));
						break;
					}
				}

			}

		}
	}
}
