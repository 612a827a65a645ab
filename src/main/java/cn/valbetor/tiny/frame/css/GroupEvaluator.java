package cn.valbetor.tiny.frame.css;

/**
 * A comma group of selectors (type 6), e.g. "a, b".
 */
public class GroupEvaluator extends CombiningEvaluator {
}
