package cn.valbetor.tiny.tml.dom.impl;

public class SimpleElement extends PlainElement {

}
