/*
 * Selector for a class name: the name is kept in value, with type 1.
 */
package cn.valbetor.tiny.css;

/**
 * ".name"
 */
public class ClassSelector extends Selector {
	public ClassSelector(String name) {
		this.value = name;
		this.type = 1;
	}

	@Override
	public String toCss() {
		return "." + value;
	}
}
