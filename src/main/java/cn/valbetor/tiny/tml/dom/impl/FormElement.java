package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for form (a VSBox).
 */
public class FormElement extends TmlElement {
}
