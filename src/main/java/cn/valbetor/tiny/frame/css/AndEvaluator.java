/*
 * Matches a chain of selectors against an element's ancestors. The chain is a right-nested set of
 * AndEvaluators, which collectOperands flattens into a list. matches then looks for each operand
 * except the last on successively higher ancestors. getRightmost exposes that last operand, which
 * matches itself never tests.
 */
package cn.valbetor.tiny.frame.css;

import cn.valbetor.tiny.frame.dom.Document2;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom.Node2;

import java.util.ArrayList;
import java.util.List;

public class AndEvaluator extends CombiningEvaluator
{
	private final Evaluator left, right;

	public AndEvaluator(Evaluator left, Evaluator right)
	{
		this.left = left;
		this.right = right;
		// Only the right operand gets this as its parent, which links each step of the
		// right-nested chain back up.
		this.right.parent = this;
		this.addChild(left);
		this.addChild(right);
	}

	/**
	 * For And(a, And(b, c)) this appends a, b, c in that order; a right operand that is not an And
	 * ends the recursion, so the list always has at least two entries.
	 */
	private void collectOperands(List<Evaluator> all)
	{
		if (this.right instanceof AndEvaluator)
		{
			all.add(this.left);
			AndEvaluator andRight = (AndEvaluator) this.right;
			andRight.collectOperands(all);
		}
		else
		{
			all.add(this.left);
			all.add(this.right);
		}
	}

	@Override
	public boolean matches(Element2 element)
	{
		boolean result = false;

		List<Evaluator> all = new ArrayList<Evaluator>();
		this.collectOperands(all);

		// walk up the ancestors, matching the remaining operands from right to left
		Node2 i = element.getParent();
		// Starts at the second-to-last operand. For [a, b, c] it finds the nearest ancestor
		// matching b, then looks above that one for a.
		int j = all.size() - 2;
		while (j >= 0)
		{
			result = false;
			while (true)
			{
				// Reaching the top or the document fails this operand and leaves i there, so every
				// remaining operand fails too and the result stays false.
				if (i == null)
				{
					break;
				}
				else if (i instanceof Document2)
				{
					break;
				}
				else if (all.get(j).matches((Element2) i))
				{
					result = true;
					i = i.getParent();
					break;
				}
				else
				{
					result = false;
					i = i.getParent();
				}
			}
			j--;
		}

		return result;
	}

	public Evaluator getLeft()
	{
		return this.left;
	}

	public Evaluator getRightmost()
	{
		return this.right instanceof AndEvaluator ? ((AndEvaluator) this.right).getRightmost() : this.right;
	}
}
