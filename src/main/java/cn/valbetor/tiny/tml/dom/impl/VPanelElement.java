package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for vpanel (a VPanelBox).
 */
public class VPanelElement extends TmlElement {
}
