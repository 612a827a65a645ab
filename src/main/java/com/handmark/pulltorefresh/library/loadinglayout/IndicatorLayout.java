/*
 * Shows a small floating arrow badge that slides in and out at the top or bottom edge, depending
 * on the pull mode. Its arrow can be rotated half a turn to signal the refresh threshold. The
 * slide animations report back to this view as their listener. The start callback makes the view
 * visible, and the end callback settles the final visibility and clears the animation, so
 * isShowing can tell the showing and hiding states apart while a slide is running.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.util.AndroidUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

@SuppressLint("ViewConstructor")
public class IndicatorLayout extends FrameLayout implements Animation.AnimationListener {

	private Animation slideIn;
	private Animation slideOut;

	private ImageView arrow;

	private final Animation rotateDown, rotateUp;

	public IndicatorLayout(Context context, PullToRefreshBase.Mode mode) {
		super(context);

		arrow = new ImageView(context);
		Drawable arrowD = getResources().getDrawable(R.drawable.indicator_arrow);
		arrow.setImageDrawable(arrowD);
		arrow.setPadding(0, 0, 0, 0);
		addView(arrow);
		
		int inAnimResId, outAnimResId;
		switch (mode) {
			case PULL_FROM_END:
				inAnimResId = R.anim.slide_in_from_bottom;
				outAnimResId = R.anim.slide_out_to_bottom;
				setBackgroundResource(R.drawable.indicator_bg_bottom);
				// Rotate Arrow for bottom
				arrow.setScaleType(ImageView.ScaleType.MATRIX);
				Matrix matrix = new Matrix();
				// Turns the image 180 degrees about its own centre so the arrow points the other
				// way for the bottom edge.
				matrix.setRotate(180, arrowD.getIntrinsicWidth() / 2f, arrowD.getIntrinsicHeight() / 2f);
				arrow.setImageMatrix(matrix);
				break;
				
			case PULL_FROM_START:
			// Any mode other than pull-from-end, including pull-from-start, uses the top-edge
			// animations and background.
			default:
				inAnimResId = R.anim.slide_in_from_top;
				outAnimResId = R.anim.slide_out_to_top;
				setBackgroundResource(R.drawable.indicator_bg_top);
				break;
		}

		// Load slide in/out animations
		slideIn = AnimationUtils.loadAnimation(context, inAnimResId);
		slideIn.setAnimationListener(this);
		slideOut = AnimationUtils.loadAnimation(context, outAnimResId);
		slideOut.setAnimationListener(this);

		final LinearInterpolator interpolator = new LinearInterpolator();
		rotateDown = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setInterpolator(interpolator);
		rotateDown.setDuration(150);
		// Fill-after holds the arrow at -180 until rotateUp brings it back.
		rotateDown.setFillAfter(true);

		rotateUp = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setInterpolator(interpolator);
		rotateUp.setDuration(150);
		rotateUp.setFillAfter(true);
	}

	/**
	 * While a slide is running, this reports true only for the slide-in; otherwise it goes by the
	 * current visibility.
	 */
	public final boolean isShowing() {
		final Animation currentAnim = getAnimation();
		if (null != currentAnim) return slideIn == currentAnim;
		return getVisibility() == VISIBLE;
	}

	public void hide() {
		startAnimation(slideOut);
	}

	public void show() {
		// Resets any held arrow rotation so the badge always appears with its arrow in the
		// starting orientation.
		arrow.clearAnimation();
		startAnimation(slideIn);
	}

	public void onAnimationEnd(Animation animation) {
		AndroidUtils.fixOnAnimationEnd(this);
		if (animation == slideOut) {
			arrow.clearAnimation();
			// The arrow rotation is cleared as the badge disappears, so a later show starts from
			// the unrotated arrow.
			setVisibility(View.GONE);
		} else if (animation == slideIn) {
			setVisibility(View.VISIBLE);
		}
		// Detaching the finished animation makes isShowing fall back to the visibility set just
		// above.
		clearAnimation();
	}

	public void onAnimationRepeat(Animation animation) {
		// NO-OP	
	}

	public void onAnimationStart(Animation animation) {
		// Also runs for the slide-out, so the view stays visible while it slides away.
		setVisibility(View.VISIBLE);
	}

	public void rotateArrowDown() {
		arrow.startAnimation(rotateDown);
	}
	
	public void rotateArrowUp() {
		arrow.startAnimation(rotateUp);
	}

}
