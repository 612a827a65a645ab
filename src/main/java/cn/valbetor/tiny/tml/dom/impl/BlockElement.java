package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for hbox (an HDivideBox); its children may take percent widths of it.
 */
public class BlockElement extends TmlElement {
}
