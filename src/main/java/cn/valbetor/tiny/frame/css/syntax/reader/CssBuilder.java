package cn.valbetor.tiny.frame.css.syntax.reader;

import cn.valbetor.tiny.frame.css.syntax.StyleSheetBuilder;

/**
 * The builder CssReader feeds (inline style attributes); StyleSheetBuilder takes both event orders.
 */
public class CssBuilder extends StyleSheetBuilder {
}
