/*
 * Represents a descendant combinator as a pair of selectors, either of which may itself be a
 * DescendantSelector. matches flattens the chain into a list and walks up the element's ancestors,
 * and toCss joins the two sides with a space.
 */
package cn.valbetor.tiny.css;

import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class DescendantSelector extends CompositeSelector {
	private Selector left;
	private Selector right;

	public DescendantSelector(Selector left, Selector right) {
		this.left = left;
		this.right = right;
		// Links the right operand back to this selector through its parent field.
		this.right.parent = this;
		addSelector(left);
		addSelector(right);
	}

	public Selector getLeft() {
		return left;
	}

	/**
	 * the leftmost selector of the chain
	 */
	public Selector getFirstSelector() {
		if (left instanceof DescendantSelector) {
			return ((DescendantSelector) left).getFirstSelector();
		}
		return left;
	}

	public Selector getLastSelector() {
		if (right instanceof DescendantSelector) {
			return ((DescendantSelector) right).getLastSelector();
		}
		return right;
	}

	/**
	 * Appends the operands from left to right, recursing only into a right side that is a
	 * DescendantSelector. A nested left side is added as a single element. Example:
	 * DescendantSelector(a, DescendantSelector(b, c)) yields [a, b, c].
	 */
	public void collectSelectors(List<Selector> attachTo) {
		if (right instanceof DescendantSelector) {
			attachTo.add(left);
			((DescendantSelector) right).collectSelectors(attachTo);
		} else {
			attachTo.add(left);
			attachTo.add(right);
		}

	}

	/**
	 * Starts at the element's parent. For each selector from the next-to-last back to the first,
	 * it climbs the ancestors until one matches, then continues from that match's parent. The
	 * result is whether the final search found a match. The last selector in the list is not
	 * tested against the element here.
	 */
	@Override
	public boolean matches(Element element) {
		List<Selector> sels = new ArrayList<Selector>();
		this.collectSelectors(sels);
		Node node = element.getParentNode();
		boolean flag = false;
		// walk the ancestors for each selector, from the second-to-last back to the first
		for (int i = sels.size() - 2; i >= 0; i--) {
			flag = false;
			while (node != null && !(node instanceof Document)) {

				if (sels.get(i).matches((Element) node)) {
					node = node.getParentNode();
					flag = true;
					break;
				} else {
					node = node.getParentNode();
					flag = false;
				}
			}
		}
		return flag;
	}

	@Override
	public String toCss() {
		return left.toCss() + " " + right.toCss();
	}

}
