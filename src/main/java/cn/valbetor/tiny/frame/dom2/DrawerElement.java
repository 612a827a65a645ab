package cn.valbetor.tiny.frame.dom2;

/**
 * The &lt;drawer&gt; element. Its DrawerBox loads the page of its first child itself.
 */
public class DrawerElement extends FrameElement implements SelfAttachingElement {
}
