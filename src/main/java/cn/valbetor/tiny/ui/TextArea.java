/*
 * Wraps an Android EditText in a Box view bound to a TML element, so a document can show editable
 * text. The constructor posts the EditText's creation to the handler, so editText is null until
 * that runnable runs. setEditable, setType and setText post their work the same way. Text typed by
 * the user flows through ValueWatcher to the TextAreaElement's value and its onTextChange
 * callback, and may trigger adjustHeight, which writes a clamped inline height style back to the
 * element. onMeasure copies font, color, alignment, cursor color and the emoji switch from the
 * element's render state onto the EditText, and FocusWatcher forwards focus changes to the
 * element.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TextAreaElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.filter.EmojiInputFilter;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextArea extends Box {

	/**
	 * Created inside the runnable posted by the constructor, so it is null until that runs;
	 * addFilter and onDestroy guard against null.
	 */
	private EditText editText;

	/**
	 * Kept so setText can detach it while replacing text and onDestroy can remove it.
	 */
	private ValueWatcher watcher;

	/**
	 * Scratch rectangle reused by getTextBounds in adjustHeight and onMeasure.
	 */
	protected Rect textBounds = new Rect();

	/**
	 * Cursor offset recorded after each user edit and shifted by setText, which clamps it between
	 * 0 and maxLength.
	 */
	private int cursorPos = 0;

	/**
	 * -1 means no limit was set; otherwise setText never places the cursor past it.
	 */
	private int maxLength = -1;

	/**
	 * -1 until the first adjustHeight call that finds both height and max-height in the render
	 * state; that call captures the inherited realHeight once.
	 */
	private int minHeight = -1;

	/**
	 * -1 until adjustHeight reads a max-height whose unit field is 1; set only once.
	 */
	private int maxHeight = -1;
	/**
	 * Text as it was just before the current edit, compared in onTextChanged and restored in
	 * afterTextChanged when an emoji is rejected.
	 */
	private String lastValue;
	/**
	 * Refreshed from the render state on each onMeasure; when true, emoji input is filtered and
	 * reverted.
	 */
	private boolean noEmoji;

    /**
     * Characters treated as emoji; containsEmoji reports whether any single one appears.
     */
    Pattern emoji = Pattern.compile(
            "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|[\u24C2]|[\u1f17-\u1f25]",
            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    public EditText getEditText() {
        return editText;
    }

    public TextArea(final Context context, TmlElement tmlElement) {
		super(context, tmlElement);
		// The element id becomes the content description; the 100 ms delay lets the runnable
		// posted below create editText first, since both go through the same handler.
		if (TinyConfig.Support_Appium) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String id = element.getId();
					editText.setContentDescription(id);
				}
			}, 100);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				editText = new EditText(context);
				editText.setLayoutParams(new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// A null background and zero padding leave drawing and spacing to the surrounding
				// Box.
				editText.setBackgroundDrawable(null);
				editText.setPadding(0, 0, 0, 0);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.setHintTextColor(Color.parseColor("#CCCCCC"));
				addView(editText);

				watcher = new ValueWatcher();
				editText.addTextChangedListener(watcher);
				editText.setOnFocusChangeListener(new FocusWatcher());
				editText.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Stops the grandparent, such as a scrolling container, from taking over
						// touch events while the user drags in the field; returning false still
						// lets EditText handle the touch normally.
						if (v.getParent().getParent() != null) {
							v.getParent().getParent()
									.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});

				if (element != null) {
					if (element.getAttribute("tip") != null)
						editText.setHint(element.getAttribute("tip"));

					if (element.getAttribute("type") != null) {
						String type = element.getAttribute("type");
					}

					if (element.getAttribute("value") != null) {
						editText.setText(element.getAttribute("value"));
						// Seeding lastValue lets the first edit be compared against the initial
						// value.
						lastValue = editText.getText().toString();
					}

					if (element.getAttribute("maxLength") != null) {
						// Integer.parseInt throws NumberFormatException for a non-numeric
						// attribute, and nothing here catches it.
						setMaxLength(Integer.parseInt(element.getAttribute("maxLength")));
					}

					// disable="true" blocks touch focus and hides the cursor; setEditable(true)
					// restores both settings.
					if (element.getAttribute("disable") != null && element.getAttribute("disable").equals("true")) {
                        editText.setFocusableInTouchMode(false);
                        editText.setCursorVisible(false);
                    }
				}

			}
		});
	}

	/**
	 * Appends to the existing filters rather than replacing them: a copy one slot longer gets the
	 * new filter at the end. It does nothing while editText is null, and any exception is printed
	 * and swallowed.
	 */
	public void addFilter(InputFilter filter) {
		try {
			if (null != editText) {
				InputFilter[] filters = Arrays.copyOf(editText.getFilters(),
						editText.getFilters().length + 1);

				filters[filters.length - 1] = filter;
				editText.setFilters(filters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 控件是否能被编辑
	public void setEditable(final boolean value) {
		// Posted so it runs after the constructor's runnable has created editText.
		handler.post(new Runnable() {
			@Override
			public void run() {
				editText.setFocusableInTouchMode(value);
				editText.setCursorVisible(value);
			}
		});
	}

    //设置文本框可输入最大长度
	public void setMaxLength(int value) {
		// Recorded even when addFilter does nothing because editText does not exist yet, so
		// setText still clamps the cursor.
		maxLength = value;
		addFilter(new InputFilter.LengthFilter(value));
	}
	/**
	 * Grows the element's height with its content, between a minimum and a maximum. It does
	 * nothing unless the render state has both a height and a max-height and the value attribute
	 * is set.
	 */
	private void adjustHeight() {
        if (element != null) {
            RenderState renderState = element.getRenderState();

            CssLength height = null;
            CssLength maxHeight = null;
            if (renderState != null)
                height = renderState.getHeight();

            if (renderState != null)
                maxHeight = renderState.getMaxHeight();

            if (null == height || null == maxHeight)
                return;

            // The first qualifying call captures the inherited realHeight field as the lower
            // bound.
            if (minHeight == -1) {
                this.minHeight = realHeight;
            }

            if (this.maxHeight == -1 && maxHeight.unit == 1) {
                this.maxHeight = (int) maxHeight.value;
            }

            String value = element.getAttribute("value");
            if (value != null) {
                if (minHeight != -1 && this.maxHeight != -1) {
                    editText.setMinHeight(minHeight);
                    editText.setMaxHeight(this.maxHeight);
                    // Wrap-content lets EditText size itself between the min and max just set.
                    editText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

                    TextPaint tp = editText.getPaint();
                    tp.getTextBounds(value, 0, value.length(), textBounds);

                    // The estimated height is the line count times one line's ascent-to-descent
                    // span, plus the vertical padding: 3 lines with a 40 px span and padding 10+10
                    // give 140.
                    int line = editText.getLineCount();

                    Paint.FontMetrics fontMetrics = tp.getFontMetrics();
                    int realHeight = line * Math.abs((int) (fontMetrics.descent - fontMetrics.ascent)) + getPaddingTop()
                            + getPaddingBottom();
                    // Clamps to [minHeight, maxHeight] and divides by TinyContext.ratio: with min
                    // 100, max 300 and ratio 2, an estimate of 140 gives 70, 80 gives 50 and 350
                    // gives 150.
                    int h = (int) (this.minHeight / TinyContext.ratio);
                    if (realHeight > this.minHeight && realHeight < this.maxHeight) {
                        h = (int) (realHeight / TinyContext.ratio);
                    }
                    if (realHeight <= this.minHeight) {
                        h = (int) (this.minHeight / TinyContext.ratio);
                    }
                    if (realHeight >= this.maxHeight) {
                        h = (int) (this.maxHeight / TinyContext.ratio);
                    }
                    // The height goes back to the element as an inline style rather than being set
                    // on the view directly.
                    Declaration dec = new Declaration(null);
                    dec.setPropertyName("height");
                    dec.addValue(String.valueOf(h));
                    element.addInlineStyle(dec);
                }
            }
        }

	}

	/**
	 * Uses the EditText's window token, so the soft keyboard shown for this window is dismissed;
	 * FocusWatcher calls this when focus is lost.
	 */
	public void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) editText
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.clearFocus();
	}

    /**
     * find() reports a match anywhere in the text, so one emoji among many other characters
     * returns true.
     */
    public boolean containsEmoji(CharSequence source) {
        Matcher emojier = emoji.matcher(source);
        return emojier.find();
    }
	@Override
	public void focus() {
		super.focus();
		editText.requestFocus();
    }

	@Override
	public void blur() {
		super.blur();
		editText.clearFocus();
	}

	/**
	 * "password" masks input, "digital" selects the phone input class, and any other value,
	 * including null, gives plain text; the cursor then moves to the end of the current text.
	 */
	public void setType(final String type) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if ("password".equals(type)) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if ("digital".equals(type)) {
					editText.setInputType(InputType.TYPE_CLASS_PHONE);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				int len = editText.getText().length();
				editText.setSelection(len);
			}
		});
	}

	public void setText(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Shifts the cursor by the change in length: cursor 5, old length 10 and new
				// length 7 give 2. The result is then clamped at 0 and at maxLength.
				cursorPos += (text.length() - editText.getText().length());
				if (cursorPos < 0) {
					cursorPos = 0;
				}
				if (maxLength != -1 && cursorPos > maxLength) {
					cursorPos = maxLength;
				}
				// The watcher is detached during the replacement, so programmatic text does not
				// reach setValue, onTextChange or adjustHeight.
				editText.removeTextChangedListener(watcher);
				editText.getText().clear();
				editText.getText().insert(0, text);
				editText.addTextChangedListener(watcher);
				editText.setSelection(cursorPos);
			}
		});

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// After the normal measure, styles the EditText from the render state; without a render
		// state the size from super stands.
		if (element != null) {
            RenderState renderState = element.getRenderState();
            if(renderState == null){
                return;
            }
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			Font f = renderState.getFont();
			HexColor color = renderState.getColor();
			// The font size from the render state is converted with px2dip before being handed to
			// setTextSize.
			editText.setTextSize(DensityUtil.px2dip(getContext(), f.getFontSize()));
            noEmoji = renderState.getNoEmoji();

			if (color != null) {
				editText.setTextColor(color.getRGB());
			}
			String family = f.fontFamily;
			Typeface typeface = Typeface.DEFAULT;
			// A family registered in Tiny.fontFaces overrides the default typeface; any other
			// family keeps Typeface.DEFAULT.
			if (Tiny.fontFaces.get(family) != null) {
				typeface = Tiny.fontFaces.get(family);
			}
			// Only NORMAL, BOLD and ITALIC change the typeface; any other style leaves the
			// previous one.
			if (f.fontStyle == Font.NORMAL) {
				editText.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
			}
			if (f.fontStyle == Font.BOLD) {
				editText.setTypeface(Typeface.create(typeface, Typeface.BOLD));
			}
			if (f.fontStyle == Font.ITALIC) {
				editText.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
			}
			int g = editText.getGravity();
			int textAlign = renderState.getTextAlign();
			if (textAlign == RenderState.TEXT_ALIGN_LEFT) {
				g = g & ~Gravity.HORIZONTAL_GRAVITY_MASK;
				// Keeps the vertical gravity bits and replaces only the horizontal part.
				g = g & Gravity.VERTICAL_GRAVITY_MASK | Gravity.LEFT;
				editText.setGravity(g);
			}
			// Center replaces both horizontal and vertical gravity, unlike the left and right
			// branches.
			if (textAlign == RenderState.TEXT_ALIGN_CENTER) {
				editText.setGravity(Gravity.CENTER);
			}
			if (textAlign == RenderState.TEXT_ALIGN_RIGHT) {
				g = g & ~Gravity.HORIZONTAL_GRAVITY_MASK;
				g = g & Gravity.VERTICAL_GRAVITY_MASK | Gravity.RIGHT;
				editText.setGravity(g);
			}

			if (element != null) {
				String value = element.getAttribute("value");
				// With a value present, a missing CSS width becomes the text width plus horizontal
				// padding (120 px of text with 8+8 padding gives 136). A missing CSS height
				// becomes the EditText's measured height plus vertical padding. A size set in CSS
				// keeps the super measurement.
				if (value != null) {
					CssLength cl = renderState.getWidth();
					CssLength ch = renderState.getHeight();
					TextPaint tp = editText.getPaint();
					tp.getTextBounds(value, 0, value.length(), textBounds);
					setMeasuredDimension(
							cl == null ? textBounds.width() + getPaddingLeft() + getPaddingRight() : width,
									ch == null ? editText.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() : height);
				}
			}
			// A missing properties object, or a color string that Color.parseColor rejects,
			// throws; the exception is printed and measuring goes on.
			try {
                String cursorColor = element.getCSSProperties().getCursorColor();
                if (!TextUtils.isEmpty(cursorColor)){
                    Input.setCursorColor(editText, Color.parseColor(cursorColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			if(noEmoji){
			    addFilter(new EmojiInputFilter());
			}
		}
	}

	/**
	 * Keeps lastValue, cursorPos and the element's value in step with user edits, and undoes edits
	 * that add emoji when noEmoji is set.
	 */
	class ValueWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
			lastValue = editText.getText().toString();
        }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			((TextAreaElement) element).setValue(s.toString());

			cursorPos = editText.getSelectionStart();
			// onTextChange fires only when the text really differs from the snapshot. It passes
			// count - before as the net length change, so replacing 2 characters with 5 passes 3.
			if(!editText.getText().toString().equals(lastValue)) {
				element.onTextChange(s.toString(), start, count - before);
			}

			// A pure insert at position 0 that removes nothing skips the height adjustment; edits
			// at a later position and any deletion run it.
			if (start > 0 || before > 0) {
				adjustHeight();
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reverting with setText runs this watcher again on the restored text; the cursor then
			// goes to the end if any text is left.
			if (noEmoji && containsEmoji(s)) {
				editText.setText(lastValue);
				if (! TextUtils.isEmpty(editText.getEditableText())){
                    editText.setSelection(editText.getEditableText().length());
                }
			}
		}
	}

	/**
	 * On focus loss the element's onblur runs before the keyboard is hidden; on focus gain onfocus
	 * runs. The element must be a TextAreaElement, or the cast throws.
	 */
	class FocusWatcher implements android.view.View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				((TextAreaElement) element).onblur();
				hideKeyboard();
			} else {
				((TextAreaElement) element).onfocus();
			}
		}
	}

	/**
	 * Detaches the listeners set up by the constructor, guarding for editText never having been
	 * created, then calls AndroidUtils.setSoftInputAdjustPan with the view's context.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (editText != null) {
			editText.removeTextChangedListener(watcher);
			editText.setOnFocusChangeListener(null);
			editText.setOnEditorActionListener(null);
		}
		AndroidUtils.setSoftInputAdjustPan(getContext());
	}
}
