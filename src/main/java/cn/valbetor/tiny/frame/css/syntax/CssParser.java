/*
 * Turns a token list into handler events, building selector evaluators with two stacks. Selector
 * tokens become evaluators on an output stack, and combinator tokens wait on an operator stack
 * until a block-start token. That token folds them into one evaluator, which goes to addSelector
 * before startBlock. Declaration tokens map directly to addProperty, addValue, addIdentifier and
 * endDeclaration. The index field is never reset, so a parser instance reads its tokens only once.
 */
package cn.valbetor.tiny.frame.css.syntax;

import cn.valbetor.tiny.frame.css.AndEvaluator;
import cn.valbetor.tiny.frame.css.ClassEvaluator;
import cn.valbetor.tiny.frame.css.Evaluator;
import cn.valbetor.tiny.frame.css.GroupEvaluator;
import cn.valbetor.tiny.frame.css.IdEvaluator;
import cn.valbetor.tiny.frame.css.OrEvaluator;
import cn.valbetor.tiny.frame.css.SiblingEvaluator;
import cn.valbetor.tiny.frame.css.TagEvaluator;
import cn.valbetor.tiny.frame.css.parser.CssToken;

import java.util.List;
import java.util.Stack;

public class CssParser
{
	/**
	 * Position of the next token; only nextToken advances it.
	 */
	private int index = 0;
	private final List<CssToken> tokens;
	private final ParseHandler handler;

	public CssParser(List<CssToken> tokens, ParseHandler handler)
	{
		this.tokens = tokens;
		this.handler = handler;
	}

	private CssToken nextToken()
	{
		// Null marks the end of the tokens and stops the parse loop.
		if (this.index >= this.tokens.size())
		{
			return null;
		}
		else
		{
			CssToken token = this.tokens.get(index);
			this.index++;
			return token;
		}
	}

	public void parse()
	{
		// Handler order: startStylesheet first, then addSelector and startBlock for each block,
		// endBlock on each closing token, and endStylesheet after the last token.
		this.handler.startStylesheet();

		Stack<Evaluator> outputStack = new Stack<Evaluator>();
		Stack<CssToken> operatorStack = new Stack<CssToken>();

		while (true)
		{
			CssToken token = this.nextToken();

			if (token == null)
			{
				break;
			}

			switch (token.type)
			{
			// operator tokens wait until the block starts
			case 100:
			case 101:
			case 102:
			case 104:
				operatorStack.push(token);
				break;

			// selector
			case 7:
				// The leading "." or "#" is stripped here, so ".btn" gives a ClassEvaluator for
				// "btn"; anything else is taken as a tag name.
				if (token.text.startsWith("."))
				{
					outputStack.push(new ClassEvaluator(token.text.substring(1)));
				}
				else if (token.text.startsWith("#"))
				{
					outputStack.push(new IdEvaluator(token.text.substring(1)));
				}
				else
				{
					outputStack.push(new TagEvaluator(token.text));
				}
				break;

			// start of a block
			case 5:

				/*
				 * combine all pending operators with their operands into a
				 * single selector evaluator
				 */
				GroupEvaluator groupEvaluator = null;
				// Operators come off in reverse order, each folding the top two outputs with the
				// right one popped first. For "a b c {" with two 101 tokens the output is [a, b,
				// c]; the first pop makes And(b, c) and the second makes And(a, And(b, c)), the
				// right-nested shape AndEvaluator walks.
				while (!operatorStack.isEmpty())
				{
					CssToken op = operatorStack.pop();
					if (op.type == 104)
					{
						// A combinator without two operands on the stack makes Stack.pop throw
						// EmptyStackException.
						Evaluator right = outputStack.pop();
						Evaluator left = outputStack.pop();

						SiblingEvaluator siblingEvaluator = new SiblingEvaluator(left, right);
						siblingEvaluator.type = 3;
						outputStack.push(siblingEvaluator);
					}
					else if (op.type == 102)
					{
						Evaluator right = outputStack.pop();
						Evaluator left = outputStack.pop();

						OrEvaluator orEvaluator = new OrEvaluator(left, right);
						orEvaluator.type = 5;
						outputStack.push(orEvaluator);

					}
					else if (op.type == 101)
					{
						Evaluator right = outputStack.pop();
						Evaluator left = outputStack.pop();

						AndEvaluator andEvaluator = new AndEvaluator(left, right);
						andEvaluator.type = 4;
						outputStack.push(andEvaluator);
					}
					else if (op.type == 100)
					{
						// Each ',' takes the one selector to its right, so its children end up in
						// reverse source order; the leftmost joins after the loop.
						if (groupEvaluator == null)
						{
							groupEvaluator = new GroupEvaluator();
							groupEvaluator.type = 6;
						}
						groupEvaluator.addChild(outputStack.pop());
					}
				}
				if (groupEvaluator != null)
				{
					groupEvaluator.addChild(outputStack.pop());
					outputStack.push(groupEvaluator);
				}

				// Only the top evaluator is taken; if no selector came before the block start, pop
				// throws EmptyStackException.
				this.handler.addSelector(outputStack.pop());
				this.handler.startBlock();
				break;

			// end of a block
			case 6:
				this.handler.endBlock();
				break;

			// end of a declaration
			case 8:
				this.handler.endDeclaration();
				break;

			// property
			case 3:
				this.handler.addProperty(token.text);
				break;

			// value
			case 4:
				this.handler.addValue(token.text);
				break;

			// identifier
			case 2:
				this.handler.addIdentifier(token.text);
			}
		}
		this.handler.endStylesheet();
	}
}
