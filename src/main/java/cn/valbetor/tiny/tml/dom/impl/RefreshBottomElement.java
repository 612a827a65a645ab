package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for refreshBottom, the pull-up area of a list.
 */
public class RefreshBottomElement extends TmlElement {
}
