package cn.valbetor.tiny.frame.ui;

import android.content.Context;

import cn.valbetor.tiny.frame.dom2.FrameElement;

/**
 * The box of a &lt;frame&gt; element; AttachableFrameView builds on it as the frame's root view.
 */
public class FrameBaseLayout extends BoxView {

	public FrameBaseLayout(Context context, FrameElement element) {
		super(context, element);
	}
}
