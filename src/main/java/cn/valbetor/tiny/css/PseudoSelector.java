/*
 * Pairs a selector with the part after a colon and renders them as "left:right". Its type is 3,
 * the same value Parser assigns.
 */
package cn.valbetor.tiny.css;

public class PseudoSelector extends CompositeSelector {
	private Selector left;
	private Selector right;

	public PseudoSelector(Selector left, Selector right) {
		this.left = left;
		this.right = right;
		this.type = 3;
		addSelector(left);
		addSelector(right);
	}

	public Selector getLeft() {
		return left;
	}

	public Selector getRight() {
		return right;
	}

	@Override
	public String toCss() {
		return left.toCss() + ":" + right.toCss();
	}

}
