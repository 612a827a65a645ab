/*
 * Builds the header or footer indicator from the vertical header layout and moves it through pull,
 * release, refreshing and reset states. Each public state method sets the label and then calls an
 * abstract hook for the subclass's image work. The mode given at construction fixes whether the
 * content sits at the top or bottom and which pull label is used. The constructor ends with reset,
 * so a new layout starts showing the pull label and a visible image.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valbetor.tiny.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Header or footer of a pull-to-refresh view: an image, a progress view and a label inside
 * {@link #innerLayout}. PullToRefreshBase drives it through onPull, pullToRefresh,
 * releaseToRefresh, refreshing and reset; subclasses animate the image.
 */
public abstract class LoadingLayout extends FrameLayout {

	protected final ViewGroup innerLayout;
	protected final ImageView headerImage;
	/** The same view as headerImage. */
	protected final ImageView imageView;
	protected final View headerProgress;
	/**
	 * interpolator and animationInterpolator refer to the same linear instance.
	 */
	protected final Interpolator animationInterpolator = new LinearInterpolator();
	protected final Interpolator interpolator = animationInterpolator;
	protected final PullToRefreshBase.Mode mode;
	protected final PullToRefreshBase.Orientation orientation;

	private final TextView headerText;
	private final TextView subHeaderText;
	/**
	 * Default labels; for PULL_FROM_END the constructor replaces the pull label, and the setters
	 * can replace any of them.
	 */
	private CharSequence pullLabel = "下拉刷新";
	private CharSequence refreshingLabel = "正在加载...";
	private CharSequence releaseLabel = "松开刷新";

	public LoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation orientation, TypedArray attrs) {
		super(context);
		this.mode = mode;
		this.orientation = orientation;
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
		innerLayout = (ViewGroup) findViewById(R.id.fl_inner);
		headerImage = (ImageView) innerLayout.findViewById(R.id.pull_to_refresh_image);
		imageView = headerImage;
		headerProgress = innerLayout.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) innerLayout.findViewById(R.id.pull_to_refresh_text);
		subHeaderText = (TextView) innerLayout.findViewById(R.id.pull_to_refresh_sub_text);

		// The header's content sits at the bottom edge next to the list, the footer's at the top.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) innerLayout.getLayoutParams();
		// PULL_FROM_END marks the footer, so its content hugs the top edge next to the list's last
		// row.
		lp.gravity = mode == PullToRefreshBase.Mode.PULL_FROM_END ? Gravity.TOP : Gravity.BOTTOM;
		if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
			pullLabel = "上拉加载更多";
		}
		// These hooks run inside the base constructor before subclass fields are initialized, so
		// subclass versions of getDefaultDrawableResId, updatePivot and onReset must not depend on
		// those fields; a result of 0 leaves the image as inflated.
		int resId = getDefaultDrawableResId();
		if (resId != 0) {
			setLoadingDrawable(getResources().getDrawable(resId));
		}
		reset();
	}

	/**
	 * Every new drawable is passed to updatePivot so the subclass can adjust for its size.
	 */
	public final void setLoadingDrawable(Drawable drawable) {
		headerImage.setImageDrawable(drawable);
		updatePivot(drawable);
	}

	/** Height of the visible content, the distance a pull must cover to arm a refresh. */
	public final int getContentSize() {
		// Returns 0 before the first layout pass.
		return innerLayout.getHeight();
	}

	/**
	 * The scale is passed unchanged to the subclass's setPullProgress.
	 */
	public final void onPull(float scaleOfLayout) {
		setPullProgress(scaleOfLayout);
	}

	public final void pullToRefresh() {
		setText(pullLabel);
		onPullToRefresh();
	}

	public final void refreshing() {
		setText(refreshingLabel);
		startAnimation();
		if (subHeaderText != null) {
			subHeaderText.setVisibility(View.GONE);
		}
	}

	public final void releaseToRefresh() {
		setText(releaseLabel);
		onRelease();
	}

	/**
	 * Makes the image visible again before the subclass reset hook runs.
	 */
	public final void reset() {
		setText(pullLabel);
		headerImage.setVisibility(View.VISIBLE);
		onReset();
	}

	/**
	 * The label setters change only stored labels; the text on screen changes at the next state
	 * call.
	 */
	public void setPullLabel(CharSequence label) {
		pullLabel = label;
	}

	public void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
	}

	public void setReleaseLabel(CharSequence label) {
		releaseLabel = label;
	}

	public CharSequence getText() {
		return headerText == null ? null : headerText.getText();
	}

	private void setText(CharSequence text) {
		if (headerText != null) {
			headerText.setText(text);
			// An empty or null label hides the text view instead of leaving a blank line.
			headerText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

	protected abstract int getDefaultDrawableResId();

	protected abstract void updatePivot(Drawable imageDrawable);

	protected abstract void setPullProgress(float scaleOfLayout);

	protected abstract void onPullToRefresh();

	protected abstract void startAnimation();

	protected abstract void onRelease();

	protected abstract void onReset();
}
