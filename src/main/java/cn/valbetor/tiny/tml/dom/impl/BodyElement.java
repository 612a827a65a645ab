package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for body (a LinearBox).
 */
public class BodyElement extends TmlElement {
}
