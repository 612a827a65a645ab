/*
 * Selector for a tag name, kept in value with type 2.
 */
package cn.valbetor.tiny.css;

/**
 * a tag name
 */
public class TypeSelector extends Selector {
	public TypeSelector(String name) {
		this.value = name;
		this.type = 2;
	}

	@Override
	public String toCss() {
		return value;
	}
}
