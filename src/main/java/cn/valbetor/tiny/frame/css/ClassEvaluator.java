package cn.valbetor.tiny.frame.css;

/**
 * A simple class selector (type 1); the value comes without its prefix, e.g. ".btn" gives "btn".
 */
public class ClassEvaluator extends Evaluator {
	public ClassEvaluator(String value) {
		this.type = 1;
		this.value = value;
	}
}
