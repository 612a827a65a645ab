package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for listHead, the header template of a list.
 */
public class ListHeadElement extends TmlElement {
}
