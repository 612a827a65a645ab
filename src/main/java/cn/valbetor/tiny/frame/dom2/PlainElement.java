/*
 * FrameElement subtype that adds no behavior of its own.
 */
package cn.valbetor.tiny.frame.dom2;

public class PlainElement extends FrameElement {
}
