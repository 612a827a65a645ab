/*
 * Joins two selectors as operands and sets type 3 in its constructor; the parser sets the same
 * value again after building one.
 */
package cn.valbetor.tiny.frame.css;

public class SiblingEvaluator extends CombiningEvaluator
{
	private final Evaluator left, right;

	public SiblingEvaluator(Evaluator left, Evaluator right)
	{
		this.left = left;
		this.right = right;

		super.type = 3;

		this.addChild(left);
		this.addChild(right);
	}

	public Evaluator getLeft()
	{
		return this.left;
	}

	public Evaluator getRight()
	{
		return this.right;
	}
}
