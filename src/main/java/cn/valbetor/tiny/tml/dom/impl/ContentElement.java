/*
 * Marker subclass of TmlElement that declares no members of its own.
 */
package cn.valbetor.tiny.tml.dom.impl;

public class ContentElement extends TmlElement {
}
