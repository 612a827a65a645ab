package cn.valbetor.tiny.frame.dom2;

/**
 * Only delegates setAttribute; behaves exactly as FrameElement.
 */
public class AttributeElement extends FrameElement   {

    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
    }

}
