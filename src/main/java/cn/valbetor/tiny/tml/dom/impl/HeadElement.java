package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for head: holds style and script; gets no box.
 */
public class HeadElement extends TmlElement {
}
