/*
 * Draws a radio control as a ring with an inner dot and a wrapped label beside it, sized from the
 * element's render state and its value attribute. Each onMeasure first calls applyStyle, then
 * sizes the box from the label width or a CSS width, clamps it to the window width and builds the
 * StaticLayout that dispatchDraw paints after the ring. focus and blur animate the dot between
 * empty and half the radius over 200 ms. Touches go to a GestureDetector created in a posted
 * runnable, whose listener sends focus, touch down and up, blur and bound clicks to the element.
 */
package cn.valbetor.tiny.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.TinyUtil;

public class Radio extends Box {

	/**
	 * Ring radius in pixels; applyStyle resets it to toPixels(10) on each measure, and onMeasure
	 * may then shrink it to fit a narrow explicit width.
	 */
	private float radius;

	/**
	 * Scale of the inner dot, from 0 for no dot to 1 for a dot of half the radius; only
	 * animateSelection changes it.
	 */
	private float animationProgress = 0f;

	protected boolean pressed = false;

	private GestureDetector gestureDetector;

	private boolean focused = false;

	private String text = "radio";

	protected Rect textBounds = new Rect();

	Font font;

	HexColor color;

	int boxHeight;

	int boxWidth;

	int paddingLeft = 0;

	int paddingTop = 0;

	int spareX = 0;

	int spareY = 0;

	StaticLayout textLayout;

	/**
	 * Height of textLayout in pixels; dispatchDraw compares it with the ring's diameter plus
	 * stroke to choose how ring and label are aligned.
	 */
	float textHeight;

	private float strokeWidth = 0f;

	private TextPaint textPaint;

	Context context;

	public Radio(Context context, TmlElement element) {
		super(context, element);
		this.context = context;
		handler.post(new Runnable() {

			@Override
			public void run() {
				gestureDetector = new GestureDetector(context, new TapGestureListener());
			}
		});

	}

	/**
	 * Runs at the start of every onMeasure, so the paint, font and color are rebuilt each pass;
	 * text keeps its previous value when the value attribute is absent.
	 */
	public void applyStyle() {
		strokeWidth = toPixels(2);

		radius = toPixels(10);

		font = element.getRenderState().getFont();

		color = element.getRenderState().getColor();

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(font.getFontSize());

		if (element != null) {
			String value = element.getAttribute("value");
			if (value != null) {
				text = value;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		applyStyle();
		int windowWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
		        .getWidth();
		String value = element.getAttribute("value");
		if (value != null) {
			CssLength width = renderState.getWidth();
			CssLength height = renderState.getHeight();
			renderState.getMarginInsets().getLeft();
			textPaint.getTextBounds(value, 0, value.length(), textBounds);
			textPaint.getFontMetrics();
		
			boxWidth = getMeasuredWidth();
			boxHeight = getMeasuredHeight();
			paddingLeft = getPaddingLeft();
			// With no CSS width the box is label width plus horizontal padding, the ring diameter
			// and an 8-unit gap; e.g. ratio 2, no padding and a 100 px label give 100 + 40 + 16 =
			// 156.
			if (width == null) {
				boxWidth = (int) (TinyUtil.getTextWidth(textPaint, value) + paddingLeft + getPaddingRight() + radius * 2 + toPixels(8));
			} else {
				// Unit 1 parses the length's string form as the width; any other unit pads the
				// width that super.onMeasure produced.
				if (width.unit == 1) {
					boxWidth = (int) (Float.parseFloat(width.toString()) + paddingLeft + getPaddingRight());
				} else {
					boxWidth = boxWidth + paddingLeft + getPaddingRight();
				}
				
				// boxWidth / 2 is integer division: with boxWidth 30, padding 4 on each side and
				// radius 20, 20 > 15, so radius becomes (30 - 8) / 2 = 11.
				if (radius > (boxWidth / 2)) {
					radius = (boxWidth - paddingLeft - getPaddingRight()) / 2.0f;
				}
			}
			// The label wraps in the width left after ring, gap and padding. A box wider than the
			// window is clamped to it and the wrap width taken from the window; Math.max keeps the
			// other wrap width from going negative.
			if (boxWidth > windowWidth) {
			    textLayout = new StaticLayout(text, textPaint, (int) (windowWidth - radius * 2 - toPixels(8) - paddingLeft - getPaddingRight()), Layout.Alignment.ALIGN_NORMAL,
			            1.0f, 0.0f, true);
			    boxWidth = windowWidth ;
			} else {
				textLayout = new StaticLayout(text, textPaint, Math.max(0, (int) (boxWidth - radius * 2 - toPixels(8) - paddingLeft - getPaddingRight())), Layout.Alignment.ALIGN_NORMAL,
			            1.0f, 0.0f, true);
			}
			textHeight = textLayout.getHeight();
			if (height == null) {
				paddingTop = getPaddingTop();
				getPaddingBottom();
				boxHeight = (int) (paddingTop + getPaddingBottom() + textHeight);
			}
			// A zero measured height takes the larger of label height and ring diameter plus 2
			// units of stroke, e.g. a 30 px label against 2 * 20 + 4 = 44 gives 44.
			if (getMeasuredHeight() == 0) {

                if (textHeight > radius * 2 + toPixels(2)) {
                    boxHeight = (int) textHeight;
                } else {
    				boxHeight = (int) (radius * 2 + toPixels(2));
                }
            }
		} else {
			// Without a value attribute only the ring is sized, as a square of side 2 * radius.
			boxWidth = (int) (radius * 2);
			boxHeight = (int) (radius * 2);
		}
		setMeasuredDimension(boxWidth, boxHeight);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// textPaint is shared by ring, dot and label, so its color and style are set again before
		// each use.
		textPaint.setColor(Color.parseColor("#3CBEA6"));
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(toPixels(2));

		// Center x is shifted by half the stroke so the ring's outer edge starts at paddingLeft. A
		// tall label centers the ring on its middle; otherwise the ring sits at the top and the
		// canvas is moved so the label's middle meets the ring's center.
		if (textHeight >= radius * 2 + toPixels(2)) {
		    canvas.drawCircle(paddingLeft + radius + toPixels(2) / 2, paddingTop + textHeight / 2, radius, textPaint);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(paddingLeft + radius + toPixels(2) / 2, paddingTop + textHeight / 2, (radius / 2) * animationProgress, textPaint);

			canvas.translate(paddingLeft + radius * 2 + (int) toPixels(8), paddingTop);

		} else {
			canvas.drawCircle(paddingLeft + radius + toPixels(2) / 2, paddingTop + radius + toPixels(2) / 2, radius, textPaint);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(paddingLeft + radius + toPixels(2) / 2, paddingTop + radius + toPixels(2) / 2, (radius / 2) * animationProgress, textPaint);

			canvas.translate(radius * 2 + paddingLeft + (int) toPixels(8), radius - textHeight / 2 + paddingTop);
		}

		// Without a CSS color the label is drawn in the ring's color.
		if (color != null) {
			textPaint.setColor(color.getRGB());
		}

		textPaint.setStyle(Paint.Style.FILL);
		if(textLayout != null) {
			textLayout.draw(canvas);
		}

	}

	/**
	 * Type 0 grows the dot from 0 to 1; any other value shrinks it from 1 to 0. Each frame stores
	 * the value and invalidates, so dispatchDraw repaints over the 200 ms run.
	 */
	private void animateSelection(int animationType) {
		ValueAnimator animator;
		if (animationType == 0) {
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
		} else {
			animator = ValueAnimator.ofFloat(1f, 0f);
			animator.setInterpolator(new DecelerateInterpolator());
		}
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animationProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.setDuration(200).start();
	}

	@Override
	public void focus() {
		super.focus();
		animateSelection(0);
		focused = true;
		TinyLog.i("zp", "log  focus");
	}

	@Override
	public void blur() {
		super.blur();
		animateSelection(1);
		focused = false;
		TinyLog.i("zp", "log  blur");

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is returned, so its onDown returning true keeps the rest of the
		// gesture coming here. An up the detector does not consume, such as a tap with no bound
		// click, blurs the element again.
		boolean up = event.getAction() == MotionEvent.ACTION_UP;
		boolean gestureResult = gestureDetector.onTouchEvent(event);
		if (!gestureResult && up) {
			element.onblur();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL && !pressed) {
			element.onClick(event);
			pressed = false;
		}

		return gestureResult;
	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			element.onfocus();

			element.onTouchDown();
			pressed = true;
			return true;
		}

		/**
		 * Blur and touch-up are sent on every tap; true is returned only when a click handler is
		 * bound and called.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			element.onblur();
			element.onTouchUp();
			boolean handled = element.isBindedEvent("click");
			if (handled) {
				element.onClick(e);
			}
			return handled;
		}
	}

	/**
	 * Scales by the shared TinyContext.ratio, e.g. ratio 3 turns 10 into 30 px.
	 */
	public float toPixels(float value) {
		return TinyContext.ratio * value;
	}

}
