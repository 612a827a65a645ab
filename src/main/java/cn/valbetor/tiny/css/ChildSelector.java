package cn.valbetor.tiny.css;

import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;

/**
 * "left>right": right whose parent element matches left
 */
public class ChildSelector extends CompositeSelector {
	private Selector left;
	private Selector right;

	public ChildSelector(Selector left, Selector right) {
		this.left = left;
		this.right = right;
		this.right.parent = this;
		addSelector(left);
		addSelector(right);
	}

	public Selector getLeft() {
		return left;
	}

	public Selector getRight() {
		return right;
	}

	/**
	 * chains nest on the right, so "a>b>c" is tested as c on the element, b on its parent and a on
	 * the grandparent
	 */
	@Override
	public boolean matches(Element element) {
		Node parent = element.getParentNode();
		if (right instanceof ChildSelector) {
			ChildSelector r = (ChildSelector) right;
			if (!r.matches(element)) {
				return false;
			}
			for (Selector s = r; s instanceof ChildSelector; s = ((ChildSelector) s).right) {
				parent = parent == null ? null : parent.getParentNode();
			}
		} else if (!right.matches(element)) {
			return false;
		}
		return parent instanceof Element && left.matches((Element) parent);
	}

	@Override
	public String toCss() {
		return left.toCss() + ">" + right.toCss();
	}
}
