package cn.valbetor.tiny.frame.css.syntax.reader;

import cn.valbetor.tiny.frame.css.Evaluator;

public class CompoundEvaluator extends Evaluator {
	private String parts[];

	@Override
	public String getValue() {
		// Drops the '#' or '.' prefix of an id or class, e.g. ".btn" gives "btn"; other kinds keep
		// their whole text.
		return type == 0 || type == 1 ? super.getValue().substring(1) : super.getValue();
	}

	public void setParts(String parts[]) {
		this.parts = parts;
	}
}
