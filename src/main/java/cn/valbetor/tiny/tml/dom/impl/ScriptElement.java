package cn.valbetor.tiny.tml.dom.impl;

/**
 * TML's DOM element for script: its src names the script the page loads.
 */
public class ScriptElement extends TmlElement {
}
