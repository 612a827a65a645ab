package cn.valbetor.tiny.frame.dom2;

/**
 * Only delegates setAttribute; behaves exactly as FrameElement.
 */
public class AttributeElement extends FrameElement   {

    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
    }

    /**
     * Checks this tab's button, which unchecks the others in its group, and tells the select
     * handlers.
     */
    public void select(int index) {
        selectedIndex = index;
        if (tabButton != null) {
            tabButton.setChecked(true);
        }
        notifySelect(index);
    }

}
