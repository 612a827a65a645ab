package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for listSideBar; gets no box of its own.
 */
public class ListSideBarElement extends TmlElement {
}
