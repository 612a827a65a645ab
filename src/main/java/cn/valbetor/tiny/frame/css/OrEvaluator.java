/*
 * Holds two alternative selectors as its children and in left and right; the parser gives it type
 * 5.
 */
package cn.valbetor.tiny.frame.css;

public class OrEvaluator extends CombiningEvaluator {
	private final Evaluator left, right;

	public OrEvaluator(Evaluator left, Evaluator right) {
		this.left = left;
		this.right = right;

		this.addChild(left);
		this.addChild(right);
	}

}
