package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for loading, shown by a list while it loads.
 */
public class LoadingElement extends TmlElement {
}
