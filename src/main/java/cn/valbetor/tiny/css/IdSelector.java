/*
 * Selector for an id: the name is kept in value, with type 0.
 */
package cn.valbetor.tiny.css;

/**
 * "#name"
 */
public class IdSelector extends Selector {
	public IdSelector(String name) {
		this.value = name;
		this.type = 0;
	}

	@Override
	public String toCss() {
		return "#" + value;
	}
}
