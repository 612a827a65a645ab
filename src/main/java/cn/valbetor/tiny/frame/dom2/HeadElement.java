package cn.valbetor.tiny.frame.dom2;

/**
 * The &lt;head&gt; element: holds the &lt;script&gt; and &lt;style&gt; children that the document collects.
 */
public class HeadElement extends FrameElement {
}
