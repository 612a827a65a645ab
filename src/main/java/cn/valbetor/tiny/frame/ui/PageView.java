package cn.valbetor.tiny.frame.ui;

import android.content.Context;

import cn.valbetor.tiny.frame.dom2.FrameElement;

/**
 * The box of a &lt;page&gt; element. The page itself is loaded by its navigator or drawer.
 */
public class PageView extends BoxView {

	public PageView(Context context, FrameElement element) {
		super(context, element);
	}
}
