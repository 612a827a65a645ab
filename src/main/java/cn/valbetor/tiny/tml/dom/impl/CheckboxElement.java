package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for checkbox (a CheckBox).
 */
public class CheckboxElement extends TmlElement {
}
