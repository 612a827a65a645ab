package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.frame.ui.BoxView;

/**
 * The &lt;frame&gt; root element; its box view lays out the frame's children.
 */
public class FrameRoot extends FrameElement {

    public BoxView getLayoutView() {
        return view;
    }
}
