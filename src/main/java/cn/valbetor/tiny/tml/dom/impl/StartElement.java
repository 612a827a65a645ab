package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for start, shown by a list before its first load.
 */
public class StartElement extends TmlElement {
}
