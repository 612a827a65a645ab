package cn.valbetor.tiny.frame.css.syntax.reader;

import cn.valbetor.tiny.frame.css.Evaluator;

public class CompoundEvaluator extends Evaluator {
	private String parts[];

	@Override
	public String getValue() {
		// Drops the first character for every type, e.g. ".btn" gives "btn". An empty value throws
		// StringIndexOutOfBoundsException.
		return super.getValue().substring(1);
	}

	public void setParts(String parts[]) {
		this.parts = parts;
	}
}
