/*
 * Wraps a vertical LinearBox as its only direct child and sends scrolling and every box add and
 * remove to that inner box. So children added through this box end up stacked inside the inner
 * box, not directly under the panel.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.support.v4.view.ViewGroupCompat;
import android.widget.FrameLayout;

import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class VPanelBox extends CBox {

	public VPanelBox(Context context, TmlElement element) {
		super(context, element);
		contentView = new LinearBox(context, null);
		((LinearBox)contentView).setOrientation(VERTICAL);
		// Turns off motion event splitting, so the inner box hands each touch gesture to one child
		// instead of splitting it across several.
		ViewGroupCompat.setMotionEventSplittingEnabled(contentView, false);

		addView(contentView);
		// The inner box is set to fill the panel in a posted runnable, which runs after the
		// constructor has returned.
		handler.post(new Runnable() {

			@Override
			public void run() {
				contentView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		});
	}

	@Override
	public void scrollTo(int x, int y) {
		contentView.scrollTo(x, y);
	}

	@Override
	public void addBox(Box view) {
		contentView.addBox(view);
	}

	@Override
	public void addBox(Box view, int index) {
		contentView.addBox(view, index);
	}

	@Override
	public void removeBox(Box view) {
		contentView.removeBox(view);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int position = -1;
		// Position stays -1 unless both the element and its renderable exist.
		if (null != element && null != element.getRenderable()) {
			position = element.getRenderState().getPosition();
		}
		// Absolutely positioned panels set the fill-parent params again before each measure, so
		// the inner box is sized to the panel.
		if (position == RenderState.POSITION_ABSOLUTE) {
			contentView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
