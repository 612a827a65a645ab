package cn.valbetor.tiny.frame.dom2;

/**
 * Marks an element whose view places its own content, so attachView does not attach its
 * children's views into it.
 */
public interface SelfAttachingElement {
}
