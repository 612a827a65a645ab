package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for button (a Button, which is a Label).
 */
public class ButtonElement extends LabelElement {
}
