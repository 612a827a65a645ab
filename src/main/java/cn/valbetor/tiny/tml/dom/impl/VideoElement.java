package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for video (a Video).
 */
public class VideoElement extends TmlElement {
}
