package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for style: its href names the stylesheet the page loads.
 */
public class StyleElement extends ContentElement {
}
