/*
 * Shows the pull-to-refresh indicator image as a rotating icon. While the user pulls,
 * setPullProgress turns the image through the image matrix around the pivot stored by updatePivot.
 * Once refreshing starts, startAnimation spins it with a repeating view animation. onReset stops
 * that animation and returns the matrix to identity, so the next pull starts from an unrotated
 * image. The MATRIX scale type set in the constructor is what lets the image matrix take effect.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.valbetor.tiny.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class RotateLoadingLayout extends LoadingLayout {

	/** 指示是否进行简单的旋转 */
	private final boolean simpleRotation;
	private float pivotX;
	private float pivotY;
	 
	private final Matrix matrix;
	/** 旋转动画 */
	private final Animation rotateAnimation;

	public RotateLoadingLayout(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
		simpleRotation = true;

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = new Matrix();
		imageView.setImageMatrix(matrix);

		// Two full turns around the view's centre every 1200 ms, restarting from 0 each cycle and
		// repeating until onReset clears it.
		rotateAnimation = new RotateAnimation(0, +720,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	}

	@Override
	public void updatePivot(Drawable imageDrawable) {
		if (null != imageDrawable) {
			// The pivot is the drawable's centre in its own pixels, e.g. a 48x48 drawable gives
			// 24,24. A null drawable keeps the previous pivot.
			this.pivotX = Math.round(imageDrawable.getIntrinsicWidth()/2f);
			this.pivotY = Math.round(imageDrawable.getIntrinsicHeight()/2f);
		}
	}

	@Override
	protected void onPullToRefresh() {}

	@Override
	protected void onRelease() {}

	@Override
	protected void setPullProgress(float scale) {
		float angle;
		if (simpleRotation) {
			// simpleRotation is always true here, so the angle grows linearly with pull progress,
			// e.g. scale 0.5 gives 45 degrees.
			angle = scale * 90f;
		} else {
			angle = Math.max(0f, Math.min(180f, (scale * 360f) - 180f));
		}

		matrix.setRotate(angle, pivotX, pivotY);
		imageView.setImageMatrix(matrix);
	}

	@Override
	protected void startAnimation() {
		imageView.startAnimation(rotateAnimation);
	}	

	@Override
	protected void onReset() {
		imageView.clearAnimation();
		resetMatrix();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_rotate;
	}
	
	private void resetMatrix() {
		if (null != matrix) {
			matrix.reset();
			imageView.setImageMatrix(matrix);
		}
	}
}
