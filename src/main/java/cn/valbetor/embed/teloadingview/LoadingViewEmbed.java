/*
 * Draws a loading indicator: an image that repeatedly grows from nothing to full size, centred
 * inside a white ring with a yellow arc that moves with a second, linear animation. The
 * constructor adds the image and posts both animations to the element context's handler, so they
 * start after construction returns. onMeasure sizes the stroke and the image from the measured
 * width, and dispatchDraw paints the ring over the children on every frame. Each update of the arc
 * animator invalidates the view and stores the fraction that drawEmbedCircle reads; detaching
 * cancels that animator and attaching starts it again.
 */
package cn.valbetor.embed.teloadingview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

/**
 * LoadingView
 *
 */

public class LoadingViewEmbed extends Embed {

    private ImageView mLoadingView;
    private Paint mPaint;
    private float mStrokeWidth;
    private float mLoadingViewW;
    /**
     * Fraction from 0 to 1 of the arc animation, written on each update and read when drawing.
     */
    private float mCurrentScale;
    private float mWidth;
    private AnimatorSet mAnimatorSet;
    private ValueAnimator mObjectAnimator;

    public LoadingViewEmbed(Context context, TmlElement element) {
        super(context, element);
        mLoadingView = new ImageView(context);
        mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mLoadingView.setBackgroundResource(R.drawable.loading);
        addView(mLoadingView);


        element.getContext().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadViewDoAnimator();
                        getCurrentScale();
                    }
                }
        );
        mPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        // Stroke is 4% and the image 55% of the width: a width of 200 gives a stroke of 8 and an
        // image of 110.
        mStrokeWidth = mWidth * 0.04f;
        mLoadingViewW=mWidth*0.55f;

        // Equal margins centre the image: (200 - 110) / 2 = 45 for a width of 200. The top and
        // bottom margins also come from the width.
        int margin=(int) (mWidth / 2 - mLoadingViewW / 2);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLoadingView.getLayoutParams();
        lp.setMargins(margin , margin , margin , margin);
        mLoadingView.setLayoutParams(lp);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stays null until the posted runnable has run; after a detach cancels it, it is started
        // again here.
        if (mObjectAnimator != null && !mObjectAnimator.isStarted()) {
            mObjectAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawEmbedCircle(canvas);
    }

    private void drawEmbedCircle(Canvas canvas) {

        RectF rectF = new RectF();
        // Inset by half the stroke so the whole stroke stays inside the view; the height side also
        // uses mWidth.
        rectF.set(mStrokeWidth / 2, mStrokeWidth / 2, mWidth - mStrokeWidth
                / 2, mWidth - mStrokeWidth / 2);

        // 画外圆
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        canvas.drawArc(rectF, 0, 360, false, mPaint);

        mPaint.setColor(Color.parseColor("#FFD800"));
        // Start angle and sweep share this value: a scale of 0.25 gives 90, so the arc starts at
        // 90 degrees and sweeps 90 more.
        int end = (int) (360 * mCurrentScale);
        canvas.drawArc(rectF, end , end , false, mPaint);

    }

    private void loadViewDoAnimator() {
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mLoadingView, "scaleX", new float[]{0f, 1f});
        oa1.setRepeatMode(ValueAnimator.RESTART);
        oa1.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mLoadingView, "scaleY", new float[]{0f, 1f});
        oa2.setRepeatMode(ValueAnimator.RESTART);
        oa2.setRepeatCount(ValueAnimator.INFINITE);
		mAnimatorSet = new AnimatorSet();
		// Grows at double speed during the first half, then holds full size
		mAnimatorSet.setInterpolator(new Interpolator() {
			
			@Override
			public float getInterpolation(float input) {
				
				// Example: input 0.3 gives 0.6, input 0.5 gives 1.0, and every input above 0.5
				// gives 1, so the image is full size after 1 second of each 2-second cycle.
				if(input>0.5&&input<=1) {
					return 1;
				}
				return input*2;
			}
		});
        mAnimatorSet.play(oa1).with(oa2);
        mAnimatorSet.setDuration(2000);
        mAnimatorSet.start();
    }


    private void getCurrentScale() {
        mObjectAnimator = ValueAnimator.ofFloat(0f,1f);
        mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
        mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
                mCurrentScale=(float)animation.getAnimatedValue();
            }
        });
        mObjectAnimator.setDuration(2000).start();
    }


}
