package cn.valbetor.tiny.css;

/**
 * One typed CSS property, as returned by Declaration.getCSSProperty.
 */
public class CssProperty {
}
