/*
 * Base for evaluators built from other evaluators; operands are kept in children in the order they
 * are added.
 */
package cn.valbetor.tiny.frame.css;

import java.util.ArrayList;
import java.util.List;

public class CombiningEvaluator extends Evaluator
{
	final List<Evaluator> children;

	public CombiningEvaluator()
	{
		this.children = new ArrayList<Evaluator>();
	}

	public void addChild(Evaluator child)
	{
		this.children.add(child);
	}
}
