package cn.valbetor.tiny.frame.css;

/**
 * A simple tag selector (type 2); the value comes without its prefix, e.g. "tabBar" gives "tabBar".
 */
public class TagEvaluator extends Evaluator {
	public TagEvaluator(String value) {
		this.type = 2;
		this.value = value;
	}
}
