package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM Element for PlainElement2
 * 
 */
public class PlainElement2 extends TmlElement{

}
