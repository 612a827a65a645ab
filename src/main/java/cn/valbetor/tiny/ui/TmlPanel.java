/*
 * Root container view for a TmlDocument: it fills its parent, links itself to the document and
 * attaches the views of the document element beneath it. A one-shot global layout listener tells
 * the document context's StateListener that loading succeeded after the first layout pass.
 * Measure, layout and draw are delegated to the superclass and their durations logged.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.valbetor.tiny.StateListener;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.FillElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class TmlPanel extends CBox {
	public boolean rendered = false;
	private long attachStartTime = 0;
	private long lastLayoutTime = 0;
	private boolean initialized = false;

	public TmlPanel(Context context, TmlElement element) {
		super(context, element);
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
                if(document != null && document.getContext() != null) {
                    StateListener stateListener = document.getContext().getStateListener();
                    if(stateListener != null) {
                        stateListener.loadTmlSuccess();
                    }

                }
				// Removing the listener inside the callback means loadTmlSuccess is reported at
				// most once per panel.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	public void attachDocument(final TmlDocument document, int width,
			int height) {
		try {

			attachStartTime = System.currentTimeMillis();
			// Resets the inherited layout counter before a new document is attached.
			layoutCount = 0;

			this.document = document;
			// Back link, so the document can reach its root panel.
			this.document.rootPanel = this;

			// The document element must be a FillElement; a ClassCastException or any other
			// failure while attaching is caught and printed rather than passed to the caller.
			FillElement fillElement = (FillElement) this.document
					.getDocumentElement();
			long t1 = System.currentTimeMillis();
			fillElement.attachTo(this);
			TinyLog.i("TmlPanel", "TIME attach view:"  + (System.currentTimeMillis() - t1));
		} catch (Exception e ) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		long t1 = System.currentTimeMillis();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		TinyLog.i("TmlPanel", "==TIME measure:"
				+ (System.currentTimeMillis() - t1));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		long t1 = System.currentTimeMillis();
		super.onLayout(changed, left, top, right, bottom);

		TinyLog.i("TmlPanel",
				"TIME layout:" + (System.currentTimeMillis() - t1) + " "
						+ changed);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long t1 = System.currentTimeMillis();
		super.dispatchDraw(canvas);
		TinyLog.i("TmlPanel", "TIME dispatchDraw:"
				+ (System.currentTimeMillis() - t1));
	}
}
