package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for div (a vertically scrolling VSBox).
 */
public class DivElement extends TmlElement {
}
