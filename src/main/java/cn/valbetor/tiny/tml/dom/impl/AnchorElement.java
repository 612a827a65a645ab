package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for a: a span inside text, with href or onclick.
 */
public class AnchorElement extends RcTextElement {
}
