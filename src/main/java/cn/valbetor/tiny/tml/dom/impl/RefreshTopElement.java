package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for refreshTop, the pull-down area of a list.
 */
public class RefreshTopElement extends TmlElement {
}
