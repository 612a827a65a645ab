/*
 * Reads CSS text character by character and reports it straight to a ParseHandler, with no token
 * list. readStylesheet collects selector text until '{', then for each comma-separated group has
 * readDeclaration read the block's declarations and emits a CompoundEvaluator for the group.
 * skipComment drops comments along the way. nextChar, unread and rewind all move one shared
 * position, and the atEnd, inBlock, inValue and inComment flags carry state between these methods.
 */
package cn.valbetor.tiny.frame.css.syntax.reader;

import cn.valbetor.tiny.frame.css.syntax.ParseHandler;

public class CssReader {
	private int position;
	private boolean atEnd = false;
	private boolean inBlock = false;
	private boolean inValue = false;
	private boolean inComment = false;

	private final char input[];
	private final ParseHandler handler;

	public CssReader(String input, ParseHandler handler) {
		this.input = input.toCharArray();
		this.handler = handler;
	}

	private void skipComment(int start) throws Exception {
		StringBuilder buf = new StringBuilder();

		while (!this.atEnd) {
			char ch = this.nextChar();
			if ('\uFFFF' == ch) {
				this.atEnd = true;
				break;
			} else if ('/' == ch) {
				if ('*' == this.nextChar() && !inComment) {
					this.inComment = true;
					continue;
				} else {
					this.unread();
					if (!inComment) {
						break;
					}
				}
			} else if ('*' == ch) {
				if ('/' == this.nextChar() && inComment) {
					this.inComment = false;
					break;
				} else {
					this.unread();
					continue;
				}
			}
			if (inComment) {
				buf.append(ch);
			}
		}
	}

	private char nextChar() {
		char c = '\uFFFF';
		if (this.position >= 0 && this.position < this.input.length) {
			c = this.input[this.position];
		}
		// Position advances even past the end, so an unread after the sentinel returns to the same
		// place.
		this.position++;
		return c;
	}

	/**
	 * Each ';' emits the declaration read so far and the loop goes on with the next one, so
	 * declarations reach the handler in source order.
	 */
	private void readDeclaration(int start) throws Exception {
		StringBuilder property = new StringBuilder();
		StringBuilder value = new StringBuilder();
		boolean inProperty = true;

		while (!this.atEnd) {
			char ch = this.nextChar();
			if ('\uFFFF' == ch) {
				this.atEnd = true;
				break;
			} else if ('\r' == ch) {
				continue;
			} else if ('\n' == ch) {
				continue;
			} else if ('\t' == ch) {
				continue;
			} else if (':' == ch) {
				// Only the first ':' starts the value; later ones are kept in it, as in
				// "url(a:b)".
				if (inProperty) {
					this.inValue = true;
					inProperty = false;
					continue;
				} else if (inValue) {
					value.append(ch);
				}
				continue;
			} else if (';' == ch) {
				this.inValue = false;
				this.emitDeclaration(property, value);
				inProperty = true;
				continue;
			} else if ('}' == ch) {
				this.inValue = false;
				this.unread();
				break;
			} else if ('/' == ch && this.position < this.input.length && '*' == this.input[this.position]) {
				this.unread();
				this.skipComment(this.position);
				continue;
			} else {
				if (inProperty) {
					property.append(ch);
				}
				if (inValue) {
					value.append(ch);
				}
			}
		}

		// Emits a last declaration written without a trailing ';'. When the block ended on ';' the
		// builders are empty and nothing is emitted.
		this.emitDeclaration(property, value);
	}

	private void emitDeclaration(StringBuilder property, StringBuilder value) throws Exception {
		String prop = property.toString().trim();
		String val = value.toString().trim();
		// A declaration with no property is dropped, but an empty value is still passed on as "".
		if (!prop.equals("")) {
			this.handler.addProperty(prop);
			this.handler.addValue(val);
			this.handler.endDeclaration();
		}
		// Clearing the builders lets readDeclaration reuse them for the next declaration.
		property.setLength(0);
		value.setLength(0);
	}

	private void unread() throws Exception {
		this.rewind(1);
	}

	private void rewind(int num) {
		// Clamps at 0 so rewinding never makes position negative.
		if (this.position - num <= 0) {
			position = 0;
		} else {
			this.position -= num;
		}
	}

	public void readStylesheet() throws Exception {
		this.handler.startStylesheet();

		StringBuilder selector = new StringBuilder();

		while (!this.atEnd) {
			char ch = this.nextChar();
			if ('\uFFFF' == ch) {
				this.atEnd = true;
				break;
			} else if ('\r' == ch) {
				// Line breaks and tabs become spaces so a selector written over several lines
				// still splits into parts on whitespace below.
				selector.append(' ');
				continue;
			} else if ('\n' == ch) {
				selector.append(' ');
				continue;
			} else if ('\t' == ch) {
				selector.append(' ');
				continue;
			} else if ('/' == ch) {
				// Outside a block, a '/' goes to skipComment with the position put back on it.
				if (!this.inBlock) {
					this.unread();
					this.skipComment(this.position);
				}
				continue;
			} else if ('{' == ch) {
				this.inBlock = true;

				// The handler gets startBlock here, before addSelector; addSelector comes only
				// after the group's declarations have been read.
				this.handler.startBlock();

				// Saved so every group after the first reads the same declarations again from the
				// block start.
				int blockStart = this.position;
				String[] groups = selector.toString().split(",");
				for (int g = 0; g < groups.length; g++) {
				// each group of "a, b" gets a rule of its own holding the same declarations
				if (g > 0) {
					// For "a, b { color: red }" the handler sees startBlock, color/red, selector
					// a, endBlock, startBlock, color/red, selector b, and then the closing '}'
					// sends the last endBlock.
					this.handler.endBlock();
					this.handler.startBlock();
					this.position = blockStart;
				}
				this.readDeclaration(this.position);
				String sel = groups[g].trim();
				// A group with no whitespace is one simple selector; ".btn:hover" counts as type 3
				// because ':' is tested before the '#' and '.' prefixes.
				if (!sel.contains(" ")) {
					CompoundEvaluator compoundEvaluator = new CompoundEvaluator();
					compoundEvaluator.setValue(sel);

					// selector kind: 3 pseudo, 0 id, 1 class, 2 tag
					if (sel.contains(":")) {

						compoundEvaluator.type = 3;

					} else if (sel.startsWith("#")) {

						compoundEvaluator.type = 0;

					} else if (sel.startsWith(".")) {

						compoundEvaluator.type = 1;

					} else {

						compoundEvaluator.type = 2;

					}

					this.handler.addSelector(compoundEvaluator);
				} else {

					// Runs of whitespace separate the parts, e.g. "div  ul li" gives ["div", "ul",
					// "li"], and the group becomes type 4 with the whole text as its value.
					String[] parts = sel.split("\\s+");
					CompoundEvaluator compoundEvaluator = new CompoundEvaluator();
					compoundEvaluator.type = 4;
					compoundEvaluator.setValue(sel);
					compoundEvaluator.setParts(parts);
					this.handler.addSelector(compoundEvaluator);

				}
				}

				continue;
			} else if ('}' == ch) {
				// A fresh builder starts the next rule's selector text.
				selector = new StringBuilder();
				this.inBlock = false;
				this.handler.endBlock();
				continue;
			} else {
				selector.append(ch);
			}
		}
		this.handler.endStylesheet();
	}
}
