/*
 * Shows a pull-to-refresh header whose arrow image flips 180 degrees when the pull passes the
 * release point and flips back when it does not. The image is placed in a square box and turned to
 * suit the pull direction and orientation. Two 150 ms rotations about the image centre keep their
 * end state, so the arrow stays flipped until the next animation. When refreshing starts, the
 * arrow is swapped for the progress view; a reset swaps them back.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.valbetor.tiny.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

@SuppressLint("ViewConstructor")
public class FlipLoadingLayout extends LoadingLayout {

	private final Animation rotateToFlip, rotateBack;

	public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);

		final int angle;
		// Pulling from the start flips counter-clockwise (-180); every other mode flips clockwise
		// (180).
		if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
			angle = -180;
		} else {
			angle = 180;
		}
		
		rotateToFlip = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateToFlip.setInterpolator(animationInterpolator);
		rotateToFlip.setDuration(150);
		// Fill-after keeps the arrow at the flipped angle after the animation ends rather than
		// snapping back.
		rotateToFlip.setFillAfter(true);

		rotateBack = new RotateAnimation(angle, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateBack.setInterpolator(animationInterpolator);
		rotateBack.setDuration(150);
		rotateBack.setFillAfter(true);
	}

	@Override
	protected void updatePivot(Drawable imageDrawable) {
		if (null != imageDrawable) {
			final int dHeight = imageDrawable.getIntrinsicHeight(), dWidth = imageDrawable.getIntrinsicWidth();

			ViewGroup.LayoutParams lp = headerImage.getLayoutParams();
			// A square box sized to the larger side keeps the image inside its bounds once
			// rotated: for a 40x60 drawable the box is 60x60.
			lp.width = lp.height = Math.max(dHeight, dWidth);
			headerImage.requestLayout();
			
			headerImage.setScaleType(ImageView.ScaleType.MATRIX);

			Matrix matrix = new Matrix();
			// Centres the drawable in the box, a shift of (10, 0) for the 40x60 example, and then
			// rotates it about the box centre (30, 30).
			matrix.postTranslate((lp.width - dWidth) / 2f, (lp.height - dHeight) / 2f);
			matrix.postRotate(getDrawableRotationAngle(), lp.width / 2f, lp.height / 2f);
			headerImage.setImageMatrix(matrix);
		}
	}

	@Override
	protected void setPullProgress(float scaleOfLayout) {
		// No-op
	}

	@Override
	protected void onPullToRefresh() {
		// Flips back only if the flip animation is the one attached, so repeated calls while
		// already unflipped do nothing.
		if (rotateToFlip == headerImage.getAnimation()) {
			headerImage.startAnimation(rotateBack);
		}
	}

	
	@Override
	protected void startAnimation() {
		// Clearing the animation drops the fill-after rotation, so the arrow is upright again when
		// it is shown later.
		headerImage.clearAnimation();
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
	}

	
	@Override
	protected void onRelease() {
		headerImage.startAnimation(rotateToFlip);
	}

	@Override
	protected void onReset() {
		headerImage.clearAnimation();
		headerProgress.setVisibility(View.GONE);
		headerImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_flip;
	}

	/**
	 * Pull from end gives 90 when horizontal and 180 when vertical; pull from start gives 270 when
	 * horizontal; all other cases give 0.
	 */
	private float getDrawableRotationAngle() {
		float angle = 0f;
		switch (mode) {
			case PULL_FROM_END:
				if (orientation == PullToRefreshBase.Orientation.HORIZONTAL) {
					angle = 90;
				} else {
					angle = 180;
				}
				break;

			case PULL_FROM_START:
				if (orientation == PullToRefreshBase.Orientation.HORIZONTAL) {
					angle = 270;
				}
				break;
				
			default:
				
		}
		return angle;
	}
}
