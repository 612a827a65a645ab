package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for vbox (a VDivideBox); its children may take percent heights of it.
 */
public class LayoutContainerElement extends TmlElement {
}
