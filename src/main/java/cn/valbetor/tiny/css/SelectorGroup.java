/*
 * Renders its members joined by commas, with no trailing comma. Example: members a and b give
 * "a,b".
 */
package cn.valbetor.tiny.css;

public class SelectorGroup extends CompositeSelector {

	public String toCss() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Selector s : selectors) {
			i++;
			if (i == selectors.size()) {
				sb.append(s.toCss());
			} else {
				sb.append(s.toCss()+",");
			}

		}
		return sb.toString();
	}
}
