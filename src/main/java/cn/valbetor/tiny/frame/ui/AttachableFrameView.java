/*
 * Hosts a whole frame document as a full-size view. attachDocument links the document and this
 * view to each other, then asks the document's FrameRoot to attach its views under this container.
 * The measure, layout and draw overrides only time the superclass work and log how long it took.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.frame.dom2.FrameRoot;
import cn.valbetor.tiny.log.TinyLog;

/**
 * 可插入DOM树的视图容器
 */
public class AttachableFrameView extends FrameBaseLayout {

	public boolean ready = false;

	private long lastTime = 0;

	private boolean attached = false;

	public AttachableFrameView(Context context, FrameElement elem) {
		super(context, elem);
		// MATCH_PARENT on both axes makes the container fill whichever FrameLayout it is added to.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 将FrameDocument对象中的子节点内容插入View节点树
	 */
	public void attachDocument(FrameDocument document, int width, int height) {
		try {
			long s = System.currentTimeMillis();
			// Resets the shared BoxView layout counter, so the count starts from zero for each
			// attached document.
			BoxView.layoutCount = 0;
			this.document = document;
			// Links the document back to this view before attachment begins, so nodes reached
			// during attachView can find their UI.
			this.document.ui = this;
			FrameRoot htmlNode = (FrameRoot) this.document.getHtmlElement();

			// Restarts the timer so the logged time covers only attachView.
			s = System.currentTimeMillis();

			htmlNode.attachView(this);
			
			TinyLog.i("FrameElement", "TIME attach view:" + (System.currentTimeMillis() - s));

		} catch (Exception e) {
			// Any failure is only printed and not rethrown, so the caller cannot tell whether
			// attachment finished.
			e.printStackTrace();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long s = System.currentTimeMillis();
		super.dispatchDraw(canvas);
		TinyLog.i("FrameElement", "TIME dispatchDraw:" + (System.currentTimeMillis() - s));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		long s = System.currentTimeMillis();
		super.onLayout(changed, left, top, right, bottom);
		System.out.println("TIME layout:" + (System.currentTimeMillis() - s) + " " + changed);
	}

	@Override
	protected void onMeasure(int w, int h) {
		long s = System.currentTimeMillis();
		super.onMeasure(w, h);
		TinyLog.i("FrameElement", "==TIME measure:" + (System.currentTimeMillis() - s));
	}

}
