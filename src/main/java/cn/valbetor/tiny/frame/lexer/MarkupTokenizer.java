/*
 * Turns a markup string into a flat, ordered token list. The types are 4 tag name, 5 close tag, 7
 * and 8 attribute name and value, 6 text or comment body, 2 and 3 comment start and end, and -1
 * line break. tokenize moves one cursor, position, through chars with nextChar and unread, and
 * hands off to readOpenTag, readCloseTag or readComment, which advance the same cursor and append
 * to the same list. inComment carries an open comment across tokenize passes. eof stays set, so a
 * second tokenize adds nothing.
 */
package cn.valbetor.tiny.frame.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts an HTML character stream into tokens. These tokens can then be
 * easily turned into DOM nodes.
 * 
 */
public class MarkupTokenizer {
	/**
	 * Static, so line counts accumulate across every tokenizer instance.
	 */
	public static int lineCount = 1;
	public final List<Token> tokens = new ArrayList<Token>();
	private boolean eof = false;
	private long position = 0;
	private boolean inComment = false;
	private final char[] chars;

	public MarkupTokenizer(final String html) {
		this.chars = html.replaceAll("&amp;", "&")
				.replaceAll("&apos;", "\"").toCharArray();
	}

	/**
	 * Everything between "</" and '>' is the value, spaces included: "</div >" gives "div ". End
	 * of input also emits the token.
	 */
	private void readCloseTag(long start) throws Exception {
		final StringBuilder builder = new StringBuilder();
		while (true) {
			final char c = nextChar();
			if (Character.MAX_VALUE == c || '>' == c) {
				tokens.add(new Token(5, builder.toString()));
				break;
			}
			builder.append(c);
		}
	}

	/**
	 * A name ended by '=' becomes a type 7 token and its value is read at once. A name that
	 * reaches '>' or "/>" emits nothing and pushes those characters back for readOpenTag.
	 */
	private void readAttribute(long start) throws Exception {
		final StringBuilder builder = new StringBuilder();
		while (true) {
			final char c = nextChar();
			if (Character.MAX_VALUE == c) {
				break;
			}

			if ('=' == c) {
				Token token = new Token(7, "");
				tokens.add(token);
				token.setValue(builder.toString());
				readAttributeValue(start);
				break;
			}

			if ('>' == c) {
				unread();
				break;
			}

			if ('/' == c) {
				final char next = nextChar();
				if ('>' == next) {
					unread();
					unread();
					break;
				}
				// a '/' not followed by '>' is dropped together with the next character
				continue;
			}

			builder.append(c);
		}
	}

	/**
	 * Spaces before the opening '"' are dropped and spaces after it are kept; the second '"' ends
	 * the value, so = "a b" gives "a b". Single quotes are plain characters.
	 */
	private void readAttributeValue(long start) throws Exception {
		final StringBuilder builder = new StringBuilder();
		char c;
		boolean quote = true;
		while (true) {
			c = nextChar();
			if (Character.MAX_VALUE == c) {
				break;
			}
			if (' ' == c) {
				if (!quote) {
					builder.append(c);
				}
			} else if ('"' == c) {
				if (quote) {
					quote = false;
				} else {
					break;
				}
			} else {
				builder.append(c);
			}
		}

		final String value = builder.toString().replaceAll("&nbsp;", " ");
		tokens.add(new Token(8, value));
	}

	/**
	 * Past the end it returns Character.MAX_VALUE but still advances, so each unread undoes
	 * exactly one nextChar.
	 */
	private char nextChar() {
		char ret = Character.MAX_VALUE;

		if (position >= 0 && position < chars.length) {
			ret = chars[(int) position];
		} 
		
		position++;
		
		return ret;
	}

	private void readOpenTag(long start) throws Exception {
		final StringBuilder builder = new StringBuilder();
		// Added before attributes are read so it precedes their tokens, and its name is set at the
		// end. <img src="a"/> gives 4 "img", 7 "src", 8 "a", then 5 "img".
		Token t = new Token(4, "");
		tokens.add(t);
		while (true) {
			final char c = nextChar();
			if (Character.MAX_VALUE == c) {
				break;
			}
			if ('/' == c) {
				final char next = nextChar();
				if ('>' == next) {
					tokens.add(new Token(5, builder.toString()));
				}
				break;
			}
			if ('>' == c) {
				break;
			}
			if (' '== c) {
				readAttribute(start);
				continue;
			}
			
			
			if (c == '\r' || c == '\n') {
				readAttribute(start);
				continue;
			}

			builder.append(c);
		}

		t.setValue(builder.toString());

	}

	/**
	 * Reads both comment bodies and plain text between tags; outside a comment it stops before '<'
	 * and pushes it back. "-->" ends it with a type 3 token. For "<!-- x -->" the body starts at
	 * the dashes after '!', so it is "-- x ".
	 */
	private void readComment(long start) throws Exception {
		final StringBuilder builder = new StringBuilder();
		Token t = new Token(6, "");
		tokens.add(t);
		while (true) {
			char c = nextChar();
			if (Character.MAX_VALUE == c) {
				break;
			}

			if ('<' == c) {
				if (inComment) {
					builder.append(c);
				} else {
					unread();
					break;
				}
			} else if ('-' == c) {
				final char next = nextChar();
				if ('-' == next) {
					final char t2 = nextChar();
					if ('>' == t2) {
						tokens.add(new Token(3, "-->"));
						inComment = false;
						break;
					} else {
						unread();
						unread();
						builder.append('-');
					}
				} else {
					unread();
					builder.append('-');
				}
			} else if (c == 10 || c == 13 || c == ' ') {
				builder.append(c);
			} else {
				builder.append(c);
			}

		}

		t.setValue(builder.toString().replaceAll("&nbsp;", " "));
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public void rewind(final int i) {
		if (position - i <= 0) {
			position = 0;
		} else {
			position -= i;
		}
	}

	/**
	 * Parses the HTML input into a series of tokens, which are appended to the
	 * token list.
	 */
	public void tokenize() throws Exception {
		final StringBuilder builder = new StringBuilder();
		final StringBuilder testLine = new StringBuilder();
		while (!eof) {
			final char c = nextChar();

			if (inComment) {
				unread();
				readComment(position);
			} else {
				if (Character.MAX_VALUE == c) {
					eof = true;
					break;
				} else {
					if ('\t' == c || ' ' == c) {
						// ignore.
					} else {
						// The token value is built from the character after '\r'; a following '\n'
						// is consumed, and any other character is pushed back.
						if (c == '\r') {
							final char next = nextChar();
							String nextString = next + "" ;
							if (next != '\n') {
								unread();
							} else {
								nextString += next;
							}
							
							tokens.add(new Token(-1, nextString));
							lineCount++;
							continue;
						} else if (c == '\n') {
							
							final char next = nextChar();
							String nextString = next + "" ;
							if (next != '\r') {
								unread();
							} else {
								nextString += next;
							}
							
							tokens.add(new Token(-1, nextString));
							lineCount++;
							continue;
						}

						if (c == '/') {
							if ('>' == c) {
								readCloseTag(position);
								continue;
							} else {
								unread();
								readComment(position);
								continue;
							}
						}

						if ('<' == c) {
							final char nextChar = nextChar();
							if ('/' == nextChar) {
								readCloseTag(position);
							} else {
								if ('!' == nextChar) {
									final char next = nextChar();
									if ('-' == next) {
										final char temp = nextChar();
										if ('-' == temp) {
											unread();
											unread();
											tokens.add(new Token(
													2, "<!--"));
											inComment = true;
											continue;
										} else {
											unread();
											unread();
											unread();
											readComment(position);
										}
									} else {
										// Other "<!" forms are pushed back to '!' and read as
										// text: "<!DOCTYPE html>" gives "!DOCTYPE html>".
										unread();
										unread();
										readComment(position);
									}
								} else {
									unread();
									readOpenTag(position);
								}
							}
						} else {
							unread();
							readComment(position);
						}
					}
				}
			}
		}
	}

	public void unread() throws Exception {
		rewind(1);
	}
}
