/*
 * Wraps a scrollable child view between a header and a footer loading layout, which negative
 * padding hides beyond the container's ends. Touches go first to onInterceptTouchEvent, which
 * starts a drag once the child sits at an end and the finger moves vertically past the touch slop.
 * onTouchEvent then feeds each move to pullEvent, which scrolls the container by half the finger
 * distance. pullEvent also moves a small state machine from RESET through PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH to REFRESHING. setState drives the loading layouts, the arrow indicators and
 * animated scrolls. The listener is called only after the scroll that reveals the loading content
 * finishes.
 */
package com.handmark.pulltorefresh.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import com.handmark.pulltorefresh.library.loadinglayout.DataLoadingLayout;
import com.handmark.pulltorefresh.library.loadinglayout.EmbedLoadingLayout;
import com.handmark.pulltorefresh.library.loadinglayout.FlipLoadingLayout;
import com.handmark.pulltorefresh.library.loadinglayout.IndicatorLayout;
import com.handmark.pulltorefresh.library.loadinglayout.LoadingLayout;
import com.handmark.pulltorefresh.library.loadinglayout.RotateLoadingLayout;
import com.handmark.pulltorefresh.library.loadinglayout.SimpleLoadingLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical container that hosts a scrollable view between a header and a footer LoadingLayout.
 * Pulling the view past its start (or end) drags the header (footer) into sight; letting go once
 * the whole header shows starts a refresh and calls the OnRefreshListener2.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * DISABLED ignores all touches. BOTH allows either end, and the end actually pulled is kept in
	 * mCurrentMode.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean showHeader() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean showFooter() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public enum Orientation {VERTICAL, HORIZONTAL}

	/** ROTATE and FLIP use the built-in layouts; CUSTOM and CUSTOM_MIX build them from TML. */
	public enum AnimationStyle {ROTATE, FLIP, CUSTOM, CUSTOM_MIX}

	/**
	 * MANUAL_REFRESHING comes from setRefreshing() and is handled exactly like a pulled
	 * REFRESHING.
	 */
	enum State {RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Labels of the chosen loading layouts. */
	public static class LoadingLayoutProxy {
		/**
		 * Holds the header, the footer or both, as chosen in getLoadingLayoutProxy. Each setter
		 * forwards the label to every held layout.
		 */
		private final List<LoadingLayout> layouts = new ArrayList<>();

		public void setPullLabel(CharSequence label) {
			for (LoadingLayout l : layouts) l.setPullLabel(label);
		}

		public void setRefreshingLabel(CharSequence label) {
			for (LoadingLayout l : layouts) l.setRefreshingLabel(label);
		}

		public void setReleaseLabel(CharSequence label) {
			for (LoadingLayout l : layouts) l.setReleaseLabel(label);
		}
	}

	/**
	 * Container scroll is the finger distance divided by this value, so a 300 px drag moves 150
	 * px. It also caps the pull at half the view height.
	 */
	static final float FRICTION = 2.0f;

	/** The end being pulled (PULL_FROM_START or PULL_FROM_END). */
	public Mode mCurrentMode;
	/**
	 * The allowed pull ends. mCurrentMode is the one being pulled right now.
	 */
	private Mode mode;
	private State state = State.RESET;
	private final AnimationStyle animationStyle;
	protected final TmlElement element;
	private final T refreshableView;
	private final FrameLayout refreshableViewWrapper;
	private final LoadingLayout headerLayout;
	private final LoadingLayout footerLayout;
	private IndicatorLayout indicatorTop;
	private IndicatorLayout indicatorBottom;
	private OnRefreshListener2<T> listener;
	private boolean scrollingWhileRefreshingEnabled = false;
	private boolean beingDragged;
	/**
	 * initialY is fixed at ACTION_DOWN; lastY follows the finger. Their difference, not the latest
	 * step, sets the scroll.
	 */
	private float initialY, lastY, lastX;
	private final int touchSlop;
	private ValueAnimator scrollAnimator;

	public PullToRefreshBase(Context context, TmlElement element) {
		this(context, Mode.PULL_FROM_START, AnimationStyle.ROTATE, element);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle style, TmlElement element) {
		super(context);
		setOrientation(VERTICAL);
		this.mode = mode;
		this.animationStyle = style;
		this.element = element;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context);
		refreshableViewWrapper = new FrameLayout(context);
		// The wrapper is a FrameLayout so the arrow indicators can float over the refreshable
		// view.
		refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		headerLayout = createLoadingLayout(context, Mode.PULL_FROM_START);
		footerLayout = createLoadingLayout(context, Mode.PULL_FROM_END);
		// Children are stacked header, content, footer. The padding set in refreshLoadingViewsSize
		// pushes the header above the top edge and the footer below the bottom edge.
		addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(refreshableViewWrapper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(footerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// This runs before the first layout, when getHeight() is 0, so the loading layouts start
		// with height 0. onSizeChanged corrects them.
		updateUIForMode();
	}

	protected abstract T createRefreshableView(Context context);

	/** True when the view shows its first item at the very top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the view shows its last item at the very bottom. */
	protected abstract boolean isReadyForPullEnd();

	private LoadingLayout createLoadingLayout(Context context, Mode end) {
		Orientation o = Orientation.VERTICAL;
		// Custom styles take their content from the first <refreshTop> or <refreshBottom> child of
		// the TML element, or null when there is none.
		TmlElement custom = childElement(end == Mode.PULL_FROM_START ? "refreshTop" : "refreshBottom");
		switch (animationStyle) {
			case FLIP:
				return new FlipLoadingLayout(context, end, o, null);
			case CUSTOM:
				return new DataLoadingLayout(context, end, o, null, custom);
			case CUSTOM_MIX:
				// The header hosts the <refreshTop> embed; the footer shows nothing of its own.
				if (end == Mode.PULL_FROM_START) {
					return new EmbedLoadingLayout(context, end, o, null, custom);
				}
				return new SimpleLoadingLayout(context, end, o, null, custom);
			default:
				return new RotateLoadingLayout(context, end, o, null);
		}
	}

	private TmlElement childElement(String tag) {
		if (element == null) return null;
		List<? extends Node> nodes = element.getElementsByTagName(tag);
		// The first match is cast to TmlElement, so a matching node must be one.
		return nodes == null || nodes.isEmpty() ? null : (TmlElement) nodes.get(0);
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		// Setting the current mode again is a no-op. A real change updates visibility, indicators
		// and padding together.
		if (mode != this.mode) {
			this.mode = mode;
			updateUIForMode();
		}
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
		scrollingWhileRefreshingEnabled = enabled;
	}

	/** Whether the inner view shows its own edge glow when flung past an end. */
	public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
		refreshableView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
	}

	public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		LoadingLayoutProxy proxy = new LoadingLayoutProxy();
		// The proxy holds the same layout instances, so later label changes still reach the live
		// views.
		if (includeStart) proxy.layouts.add(headerLayout);
		if (includeEnd) proxy.layouts.add(footerLayout);
		return proxy;
	}

	/** Shows the refreshing header (of mCurrentMode) and calls the listener. */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			// The refresh runs at mCurrentMode's end, which is the start end unless a pull from
			// the end has just happened. The listener is called as for a pulled refresh.
			setState(State.MANUAL_REFRESHING);
		}
	}

	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	private void updateUIForMode() {
		headerLayout.setVisibility(mode.showHeader() ? VISIBLE : GONE);
		footerLayout.setVisibility(mode.showFooter() ? VISIBLE : GONE);
		// With BOTH, the header is assumed until a drag picks the end.
		mCurrentMode = mode != Mode.BOTH ? mode : Mode.PULL_FROM_START;
		updateIndicators();
		refreshLoadingViewsSize();
	}

	/** Each loading layout is as tall as the furthest pull; padding hides it behind the ends. */
	private void refreshLoadingViewsSize() {
		// Example: an 800 px view gives a 400 px maximum pull. Each visible loading layout becomes
		// 400 px tall, and padding of -400 hides it. A hidden end gets zero padding.
		int maximumPull = Math.round(getHeight() / FRICTION);
		int top = 0, bottom = 0;
		if (mode.showHeader()) {
			headerLayout.getLayoutParams().height = maximumPull;
			top = -maximumPull;
		}
		if (mode.showFooter()) {
			footerLayout.getLayoutParams().height = maximumPull;
			bottom = -maximumPull;
		}
		setPadding(0, top, 0, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The wrapper is pinned to the container's full height so the content exactly fills the
		// visible area while the loading layouts sit in the padding outside it.
		refreshableViewWrapper.getLayoutParams().height = h;
		refreshLoadingViewsSize();
		// The layout-param changes above happen during a size change, so a fresh layout is
		// requested on a later loop pass to apply them.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	private void updateIndicators() {
		// An indicator is created only when its end becomes pullable and removed when it stops
		// being pullable, so repeated mode changes do not stack views.
		if (mode.showHeader() && indicatorTop == null) {
			indicatorTop = addIndicator(Mode.PULL_FROM_START, Gravity.TOP);
		} else if (!mode.showHeader() && indicatorTop != null) {
			refreshableViewWrapper.removeView(indicatorTop);
			indicatorTop = null;
		}
		if (mode.showFooter() && indicatorBottom == null) {
			indicatorBottom = addIndicator(Mode.PULL_FROM_END, Gravity.BOTTOM);
		} else if (!mode.showFooter() && indicatorBottom != null) {
			refreshableViewWrapper.removeView(indicatorBottom);
			indicatorBottom = null;
		}
	}

	private IndicatorLayout addIndicator(Mode end, int gravity) {
		IndicatorLayout indicator = new IndicatorLayout(getContext(), end);
		indicator.setVisibility(GONE);
		// Indicators float at the right edge of the wrapper, at its top or bottom.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.RIGHT);
		refreshableViewWrapper.addView(indicator, lp);
		return indicator;
	}

	/** The arrow tabs show while the matching end can be pulled. */
	private void updateIndicatorVisibility() {
		// Called on each ACTION_DOWN: while refreshing, both tabs hide.
		showIndicator(indicatorTop, !isRefreshing() && isReadyForPullStart());
		showIndicator(indicatorBottom, !isRefreshing() && isReadyForPullEnd());
	}

	private static void showIndicator(IndicatorLayout indicator, boolean show) {
		if (indicator == null) return;
		if (show && !indicator.isShowing()) indicator.show();
		else if (!show && indicator.isShowing()) indicator.hide();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED) return false;
		int action = event.getActionMasked();
		// Releasing always ends interception. onTouchEvent still sees the UP when the drag was
		// already intercepted.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			beingDragged = false;
			return false;
		}
		// Once a drag has begun, every later event goes to onTouchEvent instead of the child.
		if (action != MotionEvent.ACTION_DOWN && beingDragged) return true;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = initialY = event.getY();
				lastX = event.getX();
				beingDragged = false;
				updateIndicatorVisibility();
				break;
			case MotionEvent.ACTION_MOVE:
				// While a refresh runs and scrolling during refresh is off, move events are taken
				// from the child and then discarded by onTouchEvent.
				if (!scrollingWhileRefreshingEnabled && isRefreshing()) return true;
				float dy = event.getY() - lastY;
				float dx = event.getX() - lastX;
				// A drag starts only when the vertical move exceeds the touch slop and outweighs
				// the horizontal move, so sideways gestures stay with the child.
				if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					// A downward finger move (positive dy) at the top pulls the header. An upward
					// one at the bottom pulls the footer.
					if (mode.showHeader() && dy >= 1f && isReadyForPullStart()) {
						// lastY moves here, but initialY stays at the touch-down point. The slop
						// distance therefore already counts toward the first pull.
						lastY = event.getY();
						beingDragged = true;
						if (mode == Mode.BOTH) mCurrentMode = Mode.PULL_FROM_START;
					} else if (mode.showFooter() && dy <= -1f && isReadyForPullEnd()) {
						lastY = event.getY();
						beingDragged = true;
						if (mode == Mode.BOTH) mCurrentMode = Mode.PULL_FROM_END;
					}
				}
				break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED) return false;
		if (!scrollingWhileRefreshingEnabled && isRefreshing()) return true;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that reaches here directly is claimed only when the child is at an end,
				// so later moves can build a pull.
				if (isReadyForPullStart() || isReadyForPullEnd()) {
					lastY = initialY = event.getY();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (beingDragged) {
					lastY = event.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (beingDragged) {
					beingDragged = false;
					// Releasing past the threshold refreshes only when a listener is set. Without
					// one, the pull just springs back through RESET.
					if (state == State.RELEASE_TO_REFRESH && listener != null) {
						setState(State.REFRESHING);
					} else if (isRefreshing()) {
						smoothScrollTo(0, null);
					} else {
						setState(State.RESET);
					}
					return true;
				}
				break;
		}
		return false;
	}

	private void pullEvent() {
		int scroll;
		LoadingLayout layout;
		if (mCurrentMode == Mode.PULL_FROM_END) {
			// Pulling the footer allows only positive scroll (finger moved up). Pulling the header
			// allows only negative scroll. A drag reversed past its start pins at 0.
			scroll = Math.round(Math.max(initialY - lastY, 0) / FRICTION);
			layout = footerLayout;
		} else {
			scroll = Math.round(Math.min(initialY - lastY, 0) / FRICTION);
			layout = headerLayout;
		}
		int maximumPull = Math.round(getHeight() / FRICTION);
		// Example: header content 120 px and a finger 260 px below initialY give scroll -130
		// (within a 400 px cap). 130 > 120, so a PULL_TO_REFRESH state moves to
		// RELEASE_TO_REFRESH.
		scroll = Math.max(-maximumPull, Math.min(maximumPull, scroll));
		scrollTo(0, scroll);
		int itemDimension = layout.getContentSize();
		if (scroll != 0 && !isRefreshing()) {
			// The pull fraction is scroll over content size, 130/120 ≈ 1.08 above. A content size
			// of 0 reports 1 instead of dividing by zero.
			layout.onPull(itemDimension == 0 ? 1f : Math.abs(scroll) / (float) itemDimension);
			// Going back inside the content returns to PULL_TO_REFRESH. RELEASE_TO_REFRESH is
			// reachable only from PULL_TO_REFRESH.
			if (state != State.PULL_TO_REFRESH && itemDimension >= Math.abs(scroll)) {
				setState(State.PULL_TO_REFRESH);
			} else if (state == State.PULL_TO_REFRESH && itemDimension < Math.abs(scroll)) {
				setState(State.RELEASE_TO_REFRESH);
			}
		}
	}

	private LoadingLayout currentLayout() {
		return mCurrentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
	}

	private IndicatorLayout currentIndicator() {
		return mCurrentMode == Mode.PULL_FROM_END ? indicatorBottom : indicatorTop;
	}

	final void setState(State newState) {
		// The indicator is looked up after state is stored, using whichever end mCurrentMode names
		// now.
		state = newState;
		IndicatorLayout indicator = currentIndicator();
		switch (newState) {
			case RESET:
				beingDragged = false;
				// RESET clears both layouts because either end may have been shown, then animates
				// the scroll back to 0.
				headerLayout.reset();
				footerLayout.reset();
				smoothScrollTo(0, null);
				break;
			case PULL_TO_REFRESH:
				currentLayout().pullToRefresh();
				if (indicator != null) indicator.rotateArrowUp();
				break;
			case RELEASE_TO_REFRESH:
				currentLayout().releaseToRefresh();
				if (indicator != null) indicator.rotateArrowDown();
				break;
			case REFRESHING:
			case MANUAL_REFRESHING:
				showIndicator(indicatorTop, false);
				showIndicator(indicatorBottom, false);
				LoadingLayout layout = currentLayout();
				layout.refreshing();
				// The refresh scroll stops exactly at the loading content. A 120 px header scrolls
				// to -120 and a footer to +120, leaving the rest of the layout hidden.
				int target = mCurrentMode == Mode.PULL_FROM_END ? layout.getContentSize() : -layout.getContentSize();
				// The listener waits for the reveal animation to finish. If a RESET or another
				// scroll cancels it, the listener is never called.
				smoothScrollTo(target, new Runnable() {
					@Override
					public void run() {
						callRefreshListener();
					}
				});
				break;
		}
	}

	private void callRefreshListener() {
		if (listener == null) return;
		if (mCurrentMode == Mode.PULL_FROM_END) {
			listener.onPullUpToRefresh(this);
		} else {
			listener.onPullDownToRefresh(this);
		}
	}

	private void smoothScrollTo(int y, final Runnable onDone) {
		// Only one scroll animation runs at a time. Cancelling the old one also suppresses its
		// completion callback.
		if (scrollAnimator != null) scrollAnimator.cancel();
		scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		scrollAnimator.setDuration(200);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		if (onDone != null) {
			scrollAnimator.addListener(new AnimatorListenerAdapter() {
				private boolean cancelled;

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Cancelling an animator still triggers onAnimationEnd, so the flag from
					// onAnimationCancel is what keeps onDone from running after a cancel.
					if (!cancelled) onDone.run();
				}
			});
		}
		scrollAnimator.start();
	}
}
