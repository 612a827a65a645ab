/*
 * Selector that keeps its parts in order in a mutable list; getSelectors returns that same list,
 * not a copy.
 */
package cn.valbetor.tiny.css;

import java.util.ArrayList;
import java.util.List;

/**
 * A selector made of other selectors.
 */
public class CompositeSelector extends Selector {
	protected List<Selector> selectors = new ArrayList<Selector>();

	public void addSelector(Selector selector) {
		selectors.add(selector);
	}

	public List<Selector> getSelectors() {
		return selectors;
	}
}
