package cn.valbetor.tiny.frame.css;

/**
 * A simple id selector (type 0); the value comes without its prefix, e.g. "#main" gives "main".
 */
public class IdEvaluator extends Evaluator {
	public IdEvaluator(String value) {
		this.type = 0;
		this.value = value;
	}
}
