/*
 * A single-line text field that draws a clear bitmap in its right padding and empties the text
 * when a touch is released over that padding. The clear mode drives both the padding that reserves
 * space (setPadding, recomputed on focus and text changes) and the drawing in onDraw. Optional
 * auto-sizing steps the text size one pixel at a time from onTextChanged and onSizeChanged. The
 * input connection is wrapped so the end of IME composing notifies a listener, and context-menu
 * actions are refused unless enabled.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import cn.valbetor.tiny.TinyConfig;

@SuppressWarnings("ALL")
public class EditTextField extends AppCompatEditText {

	private final String logTag = EditTextField.class.getSimpleName();
	/*
	 * Whether or not the contextMenu is enabled
	 */
	private boolean contextMenuEnabled;

	/**
	 * Read in initialize after the padding has been zeroed, so it holds 0 and the clear-button
	 * space is added on top of it.
	 */
	private int originalPaddingRight;
	private int buttonPadding;

	private Bitmap clearBitmap;
	private Rect clearButtonBounds;
	private Paint paint;

	private ClearMode clearButtonMode;

	/**
	 * Sizes in pixels. autoSizeText passes minTextSize as the upper cap to growTextSize and
	 * maxTextSize (6dp) as the lower floor to shrinkTextSize.
	 */
	private float currentTextSize;
	private float minTextSize;
	private float maxTextSize;

	private boolean autoResize = false;

	private FinishComposingListener finishComposingListener;
	private Context context;
	/**
	 * Listener to notify when user has finished composing the text presumably
	 */
	public interface FinishComposingListener {
		/** Notifies when user has finished composing the text */
		void onComposingFinished();
	}

	// 文本输入控件自定义InputConnection，新增委托方法触发监听，可以当做输入完成时的事件触发器
	class ComposingInputConnection extends InputConnectionWrapper {

		ComposingInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean finishComposingText() {
			// The wrapped connection finishes first, the listener is notified afterwards, and the
			// wrapped result is returned unchanged.
			boolean res = super.finishComposingText();

			if (finishComposingListener != null)
				finishComposingListener.onComposingFinished();

			return res;
		}
	}

	/*
	 * Constructors
	 */
	public EditTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public EditTextField(Context context) {
		this(context, null);
	}

	public EditTextField(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*
	 * Init
	 */
	private void initialize(Context mcontext) {
		// Order matters: the padding is zeroed before originalPaddingRight is read, and
		// clearBitmap is loaded before setPadding(mode) uses its width. The configured drawable
		// has to be a BitmapDrawable for the cast.
		this.setSingleLine(true);
		this.setLines(1);
		context = mcontext;
		setPadding(0, 0, 0, 0);
		clearButtonMode = EditTextField.ClearMode.WHILEEDITING;
		Drawable dr = getClearDrawable(TinyConfig.INPUT_CLEAR_DRAWABLE);
		clearBitmap = ((BitmapDrawable) dr).getBitmap();
		paint = getPaint();
		paint.setAntiAlias(true);
		maxTextSize = dpToPx(6);
		minTextSize = dpToPx(1);
		currentTextSize = dpToPx(1);
		buttonPadding = (int) dpToPx(3);
		originalPaddingRight = getPaddingRight();
		contextMenuEnabled = false;
		setPadding(clearButtonMode);
	}

	public void resetTextSize() {
		autoResize = false;
		currentTextSize = minTextSize;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
	}

	/**
	 * True only when the given pixel size equals minTextSize exactly and the auto-resize flag
	 * matches.
	 */
	public boolean isTextSizeMatching(float matchingSize, boolean neededAutoResize) {
		return Float.compare(matchingSize, minTextSize) == 0 && neededAutoResize == autoResize;
	}

	/**
	 * super.setTextSize(float) reads baseSize in sp, while the stored sizes are baseSize converted
	 * from dp. For example, at density 2 a base of 14 gives 14sp text and minTextSize 28px.
	 */
	public void setBaseTextSize(float baseSize, boolean autoResize) {
		super.setTextSize(baseSize);
		minTextSize = dpToPx(baseSize);
		currentTextSize = dpToPx(baseSize);
		this.autoResize = autoResize;
	}

	private void drawClearButton(Canvas canvas) {
		// UNLESSEDITING leaves the previous bounds in place. Modes that hide the button get a zero
		// rectangle at the origin, so nothing visible is drawn.
		switch (clearButtonMode) {
		case ALWAYS:
			clearButtonBounds = computeClearButtonRect(true);
			break;
		case UNLESSEDITING:
			break;
		case WHILEEDITING:
			// Here we simply make sure we are focused and have content.
			clearButtonBounds = computeClearButtonRect(hasFocus() && getText().length() > 0);
			break;
		case NEVER:
		default:
			clearButtonBounds = computeClearButtonRect(false);
			break;
		}

		// Make sure the clear button is shown.
		if (clearButtonBounds != null) {
			drawClearBitmap(canvas, clearButtonBounds);
		}
	}

	private void setPadding(ClearMode mode) {
		if (mode == null) {
			return;
		}
		boolean show = false;
		switch (mode) {
		case ALWAYS:
			show = true;
			break;
		case UNLESSEDITING:
			show = false;
			break;
		case WHILEEDITING:
			show = hasFocus() && getText().length() > 0;
			break;
		case NEVER:
		default:
			break;
		}
		// With the button shown, the right padding grows by the bitmap width plus two button
		// paddings. For example, a 48px bitmap with a 6px padding adds 60px, the same strip
		// onTouchEvent treats as the clear target.
		int newPadding = originalPaddingRight + (show ? (clearBitmap.getWidth() + buttonPadding) + buttonPadding : 0);
		setPadding(getPaddingLeft(), getPaddingTop(), newPadding, getPaddingBottom());
	}

	private Rect computeClearButtonRect(boolean show) {
		// Adding getScrollX keeps the button at the visible right edge when the text has scrolled.
		// For example, width 300, scroll 0, padding 6 and bitmap 48 give right 288, left 240,
		// centred vertically.
		int right = show ? (getMeasuredWidth() + getScrollX() - buttonPadding - buttonPadding) : 0;
		int left = show ? (right - clearBitmap.getWidth()) : 0;
		int top = show ? (getMeasuredHeight() - clearBitmap.getHeight()) / 2 : 0;
		int bottom = show ? (top + clearBitmap.getHeight()) : 0;
		return new Rect(left, top, right, bottom);
	}

	private void drawClearBitmap(Canvas canvas, Rect fClearButtonRect) {
		if (fClearButtonRect != null) {
			try {
				canvas.drawBitmap(clearBitmap, null, fClearButtonRect, paint);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Autoresize text to fit in the input field
	 * 
	 * @param text
	 * @param width
	 * @param direction
	 */
	public void autoSizeText(String text, int width, int direction) {
		// A positive direction means characters were removed (onTextChanged passes lengthBefore
		// minus lengthAfter), so the text can only grow, and only when the spare width exceeds the
		// width of "1". Otherwise it grows when narrower than the width and shrinks when wider.
		// The width excludes padding, including the clear-button space.
		if (width <= 0 || text == null || text.length() == 0) {
			return;
		}
		width -= getPaddingLeft() + getPaddingRight();

		float textWidth;
		boolean enoughSpace;
		float spaceLeft;

		if (direction > 0) {
			textWidth = paint.measureText(text);
			enoughSpace = width - textWidth > paint.measureText("1") * 1;
			if (enoughSpace) {
				currentTextSize = growTextSize(text, width, currentTextSize, minTextSize);
				setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
			}

		} else {
			textWidth = paint.measureText(text);
			if (textWidth < width) {
				currentTextSize = growTextSize(text, width, currentTextSize, minTextSize);
				setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
			}

			if (textWidth > width) {
				currentTextSize = shrinkTextSize(text, width, currentTextSize, maxTextSize);
				setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
			}
		}
	}

	private float shrinkTextSize(String currentText, float width, float currentSize, float minSize) {
		float textSize = currentSize;

		do {
			// paint is the view's own text paint, so each step resizes it directly. The loop
			// always takes at least one step and stops once the text fits or the size drops below
			// minSize, which the result is then clamped to. For example, starting at 30 with a fit
			// at 27 returns 27.
			textSize--;
			paint.setTextSize(textSize);

		} while (!(paint.measureText(currentText) <= width ? true : textSize < minSize));

		return textSize < minSize ? minSize : textSize;
	}

	private float growTextSize(String currentText, float width, float currentSize, float maxSize) {
		float textSize = currentSize;

		do {
			// Stops at the first size where the text reaches the width or the size exceeds
			// maxSize, so the result can be one pixel too wide for the space; it is clamped to
			// maxSize.
			textSize++;
			paint.setTextSize(textSize);

		} while (!(paint.measureText(currentText) >= width ? true : textSize > maxSize));

		return textSize > maxSize ? maxSize : textSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		drawClearButton(canvas);
		canvas.restore();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setPadding(clearButtonMode);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Padding is only recomputed while focused, because WHILEEDITING shows the button only
		// with focus.
		if (hasFocus()) {
			setPadding(clearButtonMode);
		}
		if (autoResize) {
			autoSizeText(text.toString(), getWidth(), lengthBefore - lengthAfter);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width changes trigger auto-sizing, and direction 0 lets autoSizeText either grow or
		// shrink.
		boolean sizeChanged = (w != oldw);
		if (sizeChanged && autoResize) {
			autoSizeText(getText().toString(), w, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isEnabled()) {
				// Any release at or right of the start of the right padding counts as a clear tap,
				// whether or not the bitmap is drawn. The event still goes on to the default
				// handling.
				float clearTouchStart = getMeasuredWidth() - getPaddingRight();
				boolean isClearButtonClicked = (event.getX() - clearTouchStart) >= 0;
				if (isClearButtonClicked) {
					setError(null);
					if (!TextUtils.isEmpty(getText())) {
						setText("");
					}
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		// A null connection from the superclass is passed through as is, without a wrapper.
		if (ic == null) {
			return null;
		}

		return new ComposingInputConnection(ic, false);
	}

	public enum ClearMode {
		NEVER, ALWAYS, WHILEEDITING, UNLESSEDITING
	}

	@SuppressWarnings("deprecation")
	private Drawable getClearDrawable(int clearDrawableId) {
		Drawable drawable = null;
		// Only API levels above 21 use the themed lookup; 21 and below use the older call.
		if (Build.VERSION.SDK_INT > 21) {
			drawable = getResources().getDrawable(clearDrawableId, context.getTheme());
		} else {
			drawable = getResources().getDrawable(clearDrawableId);
		}
		return drawable;
	}

	/**
	 * Set the clear button padding.
	 * 
	 * @param buttonPaddingDP
	 *            The amount of padding required around the image in DP.
	 */
	public void setButtonPadding(int buttonPaddingDP) {
		// Stored only; the padding and bounds use the new value on their next recompute.
		buttonPadding = (int) dpToPx(buttonPaddingDP);
	}

	/**
	 * Sets when the clear button is shown.
	 */
	public void setClearButtonMode(ClearMode clearButtonMode) {
		this.clearButtonMode = clearButtonMode;
		// Applies the padding at once, so layout reflects the new mode before the next draw.
		setPadding(clearButtonMode);
	}

	public float dpToPx(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		return dp * density;
	}

	/**
	 * Set the listener to notify when user has finished composing the text
	 * 
	 * @param listener
	 *            An implementation of {@link FinishComposingListener}
	 */
	public void setOnFinishComposingListener(FinishComposingListener listener) {
		this.finishComposingListener = listener;
	}

	/**
	 * Enables/disables the {@link android.view.ActionMode} for this view
	 *
	 * @param enabled
	 *            Enables the ActionMode if true
	 * @return This {@link EditTextField} instance
	 */
	public EditTextField setContextMenuEnabled(boolean enabled) {
		contextMenuEnabled = enabled;
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.TextView#onTextContextMenuItem(int)
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		// Off by default (set false in initialize), so every context-menu action, such as cut,
		// copy or paste, returns false until setContextMenuEnabled(true) is called.
		if (!contextMenuEnabled)
			return false;

		return super.onTextContextMenuItem(id);
	}
}
