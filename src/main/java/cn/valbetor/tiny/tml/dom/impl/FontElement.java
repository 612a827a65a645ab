package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for font: a styled span inside text.
 */
public class FontElement extends RcTextElement {
}
