package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for iframe (a TmlPanel).
 */
public class IframeElement extends TmlElement {
}
