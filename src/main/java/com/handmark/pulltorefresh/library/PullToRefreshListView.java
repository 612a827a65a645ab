/*
 * Wraps a ListView in the pull-to-refresh base and decides when a pull may start at either end by
 * checking whether the first or last row sits flush with the list's padded edge. The constructors
 * call init, which adds placeholder header and footer rows. For a datalist element, init also
 * builds a letter side bar from the first listSideBar child's rendered style and adds it to the
 * list's parent. The public setters forward listeners and the swipe-menu creator to the inner
 * InternalListView. That inner list tracks touches, opens a swipe menu on one row and closes it on
 * the next touch-down.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.PinnedHeaderListView;
import cn.valbetor.tiny.ui.list.BaseDataAdapter;
import cn.valbetor.tiny.ui.swipe.listener.OnMenuItemClickListener;
import cn.valbetor.tiny.ui.swipe.listener.SwipeMenuCreator;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenuItem;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Pull-to-refresh list for {@code <list>} and {@code <datalist>}. The list holds an empty header
 * and footer row, so adapter rows start at list position 1. A {@code <datalist>} also gets an
 * A-Z ListSideBar on its right, styled by its {@code <listSideBar>} element.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * Null unless the element is a datalist; every side bar setter checks for null, so on a plain
	 * list those calls do nothing.
	 */
	private ListSideBar sideBar;

	public PullToRefreshListView(Context context, TmlElement element) {
		super(context, element);
		init(context);
	}

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style, TmlElement element) {
		super(context, mode, style, element);
		init(context);
	}

	/**
	 * Runs after the base constructor, so getRefreshableView already returns the list made by
	 * createRefreshableView; it relies on that list already having a parent view group to receive
	 * the side bar.
	 */
	private void init(Context context) {
		ListView list = getRefreshableView();
		// The header and footer are not selectable and shift adapter positions by one: adapter row
		// 0 is list position 1, and the footer is list position count minus 1.
		list.addHeaderView(new View(context), null, false);
		list.addFooterView(new View(context), null, false);
		if (element != null && "datalist".equals(element.getNodeName())) {
			sideBar = new ListSideBar(context);
			// The style map is set before the bar is added; the bar is then placed 60 px wide,
			// full height, on the right edge of the list's parent.
			sideBar.setStyleMap(sideBarStyle());
			((ViewGroup) list.getParent()).addView(sideBar, new FrameLayout.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		}
	}

	/** width (CssLength), color and background-color (Integer), font-size (Float) of <listSideBar>. */
	private HashMap<String, Object> sideBarStyle() {
		// Only the first listSideBar element is read; with none, an empty map is returned.
		HashMap<String, Object> map = new HashMap<>();
		List<?> nodes = element.getElementsByTagName("listSideBar");
		if (nodes == null || nodes.isEmpty()) return map;
		TmlElement bar = (TmlElement) nodes.get(0);
		CSSProperties css = bar.getCSSProperties();
		RenderState state = bar.getRenderState();
		if (state.getWidth() != null) map.put("width", state.getWidth());
		// Color is stored only when the CSS declares it and the render state resolved it, as the
		// int from getRGB.
		if (css.getColor() != null && state.getColor() != null) map.put("color", state.getColor().getRGB());
		if (state.getBackgroundColor() != null) map.put("background-color", state.getBackgroundColor().getRGB());
		// The check is on the declared CSS font size, but the stored value is the size of the
		// resolved font.
		if (css.getFontSize() != null) map.put("font-size", state.getFont().getFontSize());
		return map;
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new InternalListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		// With no adapter or no rows, a pull may start at either end.
		if (adapter == null || adapter.isEmpty()) return true;
		// Position 0 is the empty header, so the top counts as reached when the header or the
		// first adapter row is the first visible child and its top is not above the top padding;
		// e.g. padding 10 with child top 10 gives true, child top -3 gives false.
		if (list.getFirstVisiblePosition() <= 1) {
			View first = list.getChildAt(0);
			return first != null && first.getTop() >= list.getPaddingTop();
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) return true;
		// getCount includes the header and footer: with 20 adapter rows the count is 22, lastIndex
		// is 21 (the footer), and the test accepts position 20, the last adapter row.
		int lastIndex = list.getCount() - 1;
		int lastVisible = list.getLastVisiblePosition();
		if (lastVisible >= lastIndex - 1) {
			// getChildAt counts only visible children, so the list position is turned into a child
			// index by subtracting the first visible position.
			View last = list.getChildAt(lastVisible - list.getFirstVisiblePosition());
			return last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return false;
	}

	/**
	 * Only sets the list's adapter; swiping also needs setSwipeAdapter on the InternalListView.
	 */
	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setChoose(int index) {
		if (sideBar != null) sideBar.setChoose(index);
	}

	public void setBarChars(Set<String> letters) {
		if (sideBar != null) sideBar.setBarChars(letters.toArray(new String[0]));
	}

	public void setSideBarTouchChangedListener(ListSideBar.OnLetterChangedListener listener) {
		if (sideBar != null) sideBar.setOnTouchingLetterChangedListener(listener);
	}

	/**
	 * Stored on the inner list; swiping stays off until a swipe adapter with swiping enabled is
	 * also set.
	 */
	public void setMenuCreator(SwipeMenuCreator creator) {
		((InternalListView) getRefreshableView()).menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		((InternalListView) getRefreshableView()).menuListener = listener;
	}

	/**
	 * The refreshable list: a pinned-header list whose rows can be swiped left to show the buttons
	 * of a SwipeMenu when a creator is set and the swipe adapter has swiping on.
	 */
	public static class InternalListView extends PinnedHeaderListView {
		private SwipeMenuCreator menuCreator;
		private OnMenuItemClickListener menuListener;
		private BaseDataAdapter swipeAdapter;
		/**
		 * A move must go further left than this scaled distance before it counts as a swipe.
		 */
		private final int touchSlop;
		private float downX, downY;
		/**
		 * List position under the last ACTION_DOWN, or INVALID_POSITION when the touch hit no row.
		 */
		private int downPosition = INVALID_POSITION;
		/**
		 * True from the move that opens a menu until up or cancel; while true, onTouchEvent
		 * consumes every event.
		 */
		private boolean swiping;
		/**
		 * The shifted row and its overlay button strip are set together in openMenu and cleared
		 * together in closeMenu.
		 */
		private View openRow;
		private LinearLayout openMenu;

		public InternalListView(Context context) {
			super(context, null);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		public void setSwipeAdapter(BaseDataAdapter adapter) {
			swipeAdapter = adapter;
		}

		private boolean canSwipe() {
			return menuCreator != null && swipeAdapter != null && swipeAdapter.isSwipeEnabled();
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Each down records the start point and row and resets swiping, so every gesture is
			// judged afresh.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				swiping = false;
				// A down while a menu is open only closes it; intercepting keeps the gesture from
				// the list's children.
				if (openRow != null) {
					closeMenu();
					return true;
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
				return true;
			}
			return super.onInterceptTouchEvent(ev);
		}

		private boolean isSwipe(MotionEvent ev) {
			float dx = ev.getX() - downX;
			// Swipes go leftward only and must be more horizontal than vertical; e.g. with slop
			// 16, a move from x 200 to 180 with y change 5 gives dx -20, a swipe, while a move to
			// 190 gives -10, not one.
			return canSwipe() && dx < -touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The menu opens once per gesture, at the down position, because swiping is set at the
			// same time.
			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && isSwipe(ev)) {
				swiping = true;
				openMenu(downPosition);
			}
			// While swiping, events are consumed so the list neither scrolls nor clicks; up or
			// cancel ends the swipe but leaves the menu open.
			if (swiping) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					swiping = false;
				}
				return true;
			}
			return super.onTouchEvent(ev);
		}

		/** Shifts the row left and lays the menu buttons over the space it leaves. */
		private void openMenu(final int position) {
			// Turns the list position into an adapter row, so the header, an invalid touch and any
			// row outside the swipe adapter's count open nothing.
			int rowIndex = position - getHeaderViewsCount();
			if (position == INVALID_POSITION || rowIndex < 0 || rowIndex >= swipeAdapter.getCount()) return;
			View row = getChildAt(position - getFirstVisiblePosition());
			// The buttons are overlaid in the list's parent, so nothing opens unless that parent
			// is a FrameLayout and the row is on screen.
			if (row == null || !(getParent() instanceof FrameLayout)) return;
			// A fresh menu is filled by the creator on every open.
			final SwipeMenu menu = new SwipeMenu(getContext());
			menuCreator.create(menu);
			LinearLayout menuView = new LinearLayout(getContext());
			int width = 0;
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				button.setBackground(item.getBackground());
				button.setText(item.getTitle());
				button.setTextColor(item.getTitleColor());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeMenu();
						// The menu closes before the callback, which receives the adapter row, the
						// menu and the tapped button's index.
						if (menuListener != null) menuListener.onMenuItemClick(position - getHeaderViewsCount(), menu, index);
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
				// The summed button widths become both the overlay width and the row's leftward
				// shift.
				width += item.getWidth();
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, row.getHeight(), Gravity.RIGHT | Gravity.TOP);
			// The list's top in its parent plus the row's top in the list aligns the overlay with
			// the row; e.g. list at 100 and row at 240 gives 340.
			lp.topMargin = getTop() + row.getTop();
			((FrameLayout) getParent()).addView(menuView, lp);
			row.setTranslationX(-width);
			openRow = row;
			openMenu = menuView;
		}

		public void closeMenu() {
			// Safe to call with no menu open: each step checks for null and both fields end null.
			if (openRow != null) openRow.setTranslationX(0);
			if (openMenu != null) ((ViewGroup) openMenu.getParent()).removeView(openMenu);
			openRow = null;
			openMenu = null;
		}
	}
}
