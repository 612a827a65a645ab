/*
 * Turns the lexer's token list into handler callbacks in one forward pass. Selector words and
 * combinators are pushed onto two stacks until "{" (token 5). There the combinators are popped to
 * build one selector tree, which starts a rule. The other token types map directly to block and
 * declaration callbacks: 3 name, 4 value, 8 end, 6 close, 2 comment. Once every token is consumed,
 * nextToken returns null and the stylesheet ends.
 */
package cn.valbetor.tiny.css.parser;

import cn.valbetor.tiny.css.ChildSelector;
import cn.valbetor.tiny.css.ClassSelector;
import cn.valbetor.tiny.css.DescendantSelector;
import cn.valbetor.tiny.css.IdSelector;
import cn.valbetor.tiny.css.PseudoSelector;
import cn.valbetor.tiny.css.Selector;
import cn.valbetor.tiny.css.SelectorGroup;
import cn.valbetor.tiny.css.TypeSelector;
import cn.valbetor.tiny.css.lexer.Token;

import java.util.List;
import java.util.Stack;

public class Parser {

	private List<Token> tokens;
	private int position = 0;
	private ParserHandler handler;

	public Parser(List<Token> tokens, ParserHandler handler) {
		this.tokens = tokens;
		this.handler = handler;
	}

	public void parse() {
		handler.startStyleSheet();
		Stack<Selector> selstack = new Stack<Selector>();
		Stack<Token> combstack = new Stack<Token>();
		while (true) {
			Token t = nextToken();
			if (t == null) {
				handler.endStyleSheet();
				return;
			}

			// combinators: 100 ',', 101 descendant, 102 '>', 104 ':'
			if (t.type == 102
					|| t.type == 104
					|| t.type == 101
					|| t.type == 100) {
				combstack.push(t);
			} else if (t.type == 7) {
				// The first char picks the kind: "." gives a class selector, "#" an id selector,
				// and anything else a type selector. The prefix is stripped.
				if (t.text.startsWith(".")) {
					ClassSelector sel = new ClassSelector(t.text.substring(1));
					selstack.push(sel);
				} else if (t.text.startsWith("#")) {
					IdSelector sel = new IdSelector(t.text.substring(1));
					selstack.push(sel);
				} else {
					TypeSelector sel = new TypeSelector(t.text);
					selstack.push(sel);
				}
			} else if (t.type == 5) {
				SelectorGroup scs = null;
				// Combinators pop in reverse order, so the last one written binds first. Example:
				// "a b > c" pushes a, b, c and then " " and ">". ">" pops c and b into
				// ChildSelector(b, c). " " then pops that and a into DescendantSelector(a,
				// ChildSelector(b, c)).
				while (!combstack.isEmpty()) {
					Token tk = combstack.pop();
					if (tk.type == 101) {
						Selector sel0 = selstack.pop();
						Selector sel1 = selstack.pop();
						DescendantSelector dsel = new DescendantSelector(sel1,
								sel0);
						dsel.type = 4;
						selstack.push(dsel);
					} else if (tk.type == 102) {
						Selector sel0 = selstack.pop();
						Selector sel1 = selstack.pop();
						ChildSelector csel = new ChildSelector(sel1, sel0);
						csel.type = 5;
						selstack.push(csel);
					} else if (tk.type == 104) {
						Selector sel0 = selstack.pop();
						Selector sel1 = selstack.pop();
						PseudoSelector psel = new PseudoSelector(sel1, sel0);
						psel.type = 3;
						selstack.push(psel);
					} else if (tk.type == 100) {
						if (scs == null) {
							scs = new SelectorGroup();
							scs.type = 6;
						}
						scs.addSelector(selstack.pop());
					}
				}

				// For "a, b" the comma pops b into the group and this step adds a, so the members
				// are stored last first and render as "b,a".
				if (scs != null) {
					scs.addSelector(selstack.pop());
					selstack.push(scs);
				}
				// The selector left on top becomes the rule's selector, and the stacks are empty
				// again for the next rule.
				handler.startRule(selstack.pop());
				handler.startBlock();
			} else if (t.type == 6) {
				handler.endBlock();
			} else if (t.type == 8) {
				handler.endDeclaration();
			} else if (t.type == 3) {
				handler.startDeclaration(t.text);
			} else if (t.type == 4) {
				handler.addValue(t.text);
			} else if (t.type == 2) {
				handler.comment(t.text);
			}
		}
	}

	private Token nextToken() {
		if (position >= tokens.size()) {
			return null;
		} else {
			return tokens.get(position++);
		}
	}
}
