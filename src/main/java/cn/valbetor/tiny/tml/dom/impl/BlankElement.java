package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM Element for BlankElement
 * 
 */
public class BlankElement extends TmlElement{
}
