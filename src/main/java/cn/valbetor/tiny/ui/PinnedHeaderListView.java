/*
 * A ListView that draws one pinned section header over its top rows. setAdapter casts the adapter
 * to PinnedSectionAdapter, so the adapter must implement it. The header is measured with the list,
 * placed at the top on layout, and updated for the first visible item. It is hidden, shown, or
 * pushed up and faded as the next section arrives, and is drawn after the rows so it covers them.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {
	public interface PinnedSectionAdapter {
		public int getPinnedState(int position);

		public void configurePinnedHeader(View header, int position, int alpha);
	}

	private boolean headerVisible;
	private View pinnedHeader;
	private PinnedSectionAdapter adapter;
	private int headerWidth;
	private int headerHeight;

	public void setPinnedHeaderView(View headerView) {
		this.pinnedHeader = headerView;
		if (pinnedHeader != null) {
			// Turns off the list's fading edge so it does not fade the pinned header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Throws ClassCastException if the adapter does not implement PinnedSectionAdapter.
		this.adapter = (PinnedSectionAdapter)adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
			headerWidth = pinnedHeader.getMeasuredWidth();
			headerHeight = pinnedHeader.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			pinnedHeader.layout(0, 0, headerWidth, headerHeight);
			updatePinnedHeader(getFirstVisiblePosition());
		}
	}

	public void updatePinnedHeader(int firstVisibleItem) {
		if (pinnedHeader != null) {
			// Public so callers can also refresh the header for a new first visible item, outside
			// layout.
			int pinnedState = adapter.getPinnedState(firstVisibleItem);

			// 0: hidden, 1: visible, 2: pushed up by the next section
			switch (pinnedState) {
			case 0:
				headerVisible = false;
				break;

			case 1:
				adapter.configurePinnedHeader(pinnedHeader, firstVisibleItem, 255);

				// Lays out again only if the header was moved away from the top, so repeated calls
				// add no layout work.
				if (pinnedHeader.getTop() != 0) {
					pinnedHeader.layout(0, 0, headerWidth, headerHeight);
				}
				headerVisible = true;
				break;

			case 2:
				View firstView = getChildAt(0);
				int bottom = firstView.getBottom();
				int itemHeight = firstView.getHeight();
                int height = pinnedHeader.getHeight();
				int headerTop;
				int alpha;
				// Pushes the header up by the overlap and fades it in step. For example, with a 40
				// px header and the first row ending at 30: headerTop = -10 and alpha = 255*30/40
				// = 191.
				if (bottom < height) {
					headerTop = bottom - height;
					alpha = 255 * (height + headerTop) / height;
				} else {
					headerTop = 0;
					alpha = 255;
				}
				adapter.configurePinnedHeader(pinnedHeader, firstVisibleItem, alpha);

				if (pinnedHeader.getTop() != headerTop) {
					pinnedHeader.layout(0, headerTop, headerWidth, headerHeight + headerTop);
				}
				headerVisible = true;
				break;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// Drawn last so the header covers the rows under it.
			drawChild(canvas, pinnedHeader, getDrawingTime());
		}
	}
}
