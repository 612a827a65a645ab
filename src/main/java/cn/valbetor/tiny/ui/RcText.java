/*
 * Shows an element's styled text through one TextView that fills this container. preLayout copies
 * the render state onto the TextView and its paint: size, color, typeface, line spacing, max
 * width, alignment, minimum height and line limit. Each onMeasure first rebuilds the text from the
 * span builders the RcTextElement returns, then measures. setSecretValue and restoreSecretValue
 * swap the shown text for another and back, and with Appium support the element id becomes the
 * content description 100 ms after construction.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.RcTextElement;

import java.util.Queue;

public class RcText extends CBox {

	private static final String TAG = "RcText";
	protected TextPaint textPaint = new TextPaint();
	private TextView textView;
	/**
	 * Text saved by setSecretValue; null when nothing is saved.
	 */
	private CharSequence original;

	public TextView getTextView() {
		return textView;
	}

	public RcText(Context context, TmlElement element) {
		super(context, element);
		textView = new TextView(context);
		if(TinyConfig.Support_Appium){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getElement() != null) {
						String id = getElement().getId();
						
						textView.setContentDescription(id);
						
					}
				}
			}, 100);
		}
		// Replaces the initializer's paint with the TextView's own, so every paint change in
		// preLayout applies directly to the displayed text.
		textPaint = textView.getPaint();
		textView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A transparent highlight color stops the TextView from tinting selected or pressed text.
		textView.setHighlightColor(getResources().getColor(
				android.R.color.transparent));
		addView(textView);

	}

	/**
	 * Installs the package's ClickableMovementMethod on the TextView and turns off long clicks.
	 */
	public void iHaveATag() {
		textView.setMovementMethod(cn.valbetor.tiny.ui.text.ClickableMovementMethod.getInstance());
		textView.setLongClickable(false);
	}

	@Override
	public void preLayout() {
		super.preLayout();
		// Styling waits until an element with a render state exists.
		if (element == null || textView == null
				|| element.getRenderState() == null) {
			return;
		}
		RenderState renderState = element.getRenderState();
		Font font = renderState.getFont();
		HexColor color = renderState.getColor();
		textPaint.setTextSize(font.getFontSize());
		textPaint.setAntiAlias(true);

		if (color != null) {
			textPaint.setColor(color.getRGB());
		}
		String fontFamily = font.fontFamily;
		Typeface typeface = Typeface.DEFAULT;
		// A family registered in Tiny.fontFaces replaces the default typeface; a fontStyle other
		// than the three checked leaves the paint's typeface as it was.
		if (Tiny.fontFaces.get(fontFamily) != null) {
			typeface = Tiny.fontFaces.get(fontFamily);
		}

		if (font.fontStyle == Font.NORMAL) {
			textPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
		}
		if (font.fontStyle == Font.BOLD) {
			textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
		}
		if (font.fontStyle == Font.ITALIC) {
			textPaint.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
		}

		CssLength lineSpacing_Android = renderState.getLineSpacingAndroid();
		CssLength line$spacing = renderState.getLineSpacing();
		CssLength line$height = renderState.getLineHeight();

		// Only the first of the three lengths that is set is used, as extra line spacing in pixels
		// with a multiplier of 1.
		if (lineSpacing_Android != null) {
			textView.setLineSpacing(lineSpacing_Android.value, 1f);
		} else if (line$spacing != null) {
			textView.setLineSpacing(line$spacing.value, 1f);
		} else if (line$height != null) {
			textView.setLineSpacing(line$height.value, 1f);
		}

		CssLength maxWidth = renderState.getMaxWidth();
		CssLength width = renderState.getWidth();
		CssLength minHeight = renderState.getMinHeight();

		if (maxWidth != null) {
			if (maxWidth.unit == 1) {
				textView.setMaxWidth((int) maxWidth.value);
			}
			// Unit 2 is a percentage of the parent's content width: e.g. realWidth 400, padding 10
			// and 10, borders 2 and 2 give 376, and a value of 50 gives 188. It needs the parent
			// to be a TmlElement with a renderable box.
			if (maxWidth.unit == 2) {
				Node parentNode = element.getParentNode();
				if (parentNode != null) {
					TmlElement parentElement = (TmlElement) parentNode;

					if (parentElement.getRenderable() != null) {
						Box parentBox = parentElement.getRenderable();

						RenderState parentState = parentElement
								.getRenderState();
						Insets parentPaddingInsets = parentState
								.getPaddingInsets();
						Border parentBorder = parentState.getBorder();
						int borderLeft = 0;
						int borderRight = 0;
						if (parentBorder != null) {
							borderLeft = (int) parentBorder.insets.getLeft();
							borderRight = (int) parentBorder.insets.getRight();
						}
						double parentMaxWidth = parentBox.realWidth - parentPaddingInsets.getLeft()
								- parentPaddingInsets.getRight() - borderLeft - borderRight;
						double ratio = maxWidth.value / 100.0;
						int textMaxWidth = (int) Math.round(parentMaxWidth
								* ratio);
						textView.setMaxWidth(textMaxWidth);
					}
				}
			}
		} else if (width == null) {
			// With neither max width nor width, horizontal scrolling keeps the text on one line.
			textView.setHorizontallyScrolling(true);
		}

		// Text alignment is applied only when an explicit width is set.
		if (width != null) {
			int textAlign = renderState.getTextAlign();
			if (textAlign == RenderState.TEXT_ALIGN_CENTER) {
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (textAlign == RenderState.TEXT_ALIGN_RIGHT) {
				textView.setGravity(Gravity.END);
			} else if (textAlign == RenderState.TEXT_ALIGN_LEFT) {
				textView.setGravity(Gravity.START);
			}
		}

		if (minHeight != null) {
			textView.setMinHeight((int) minHeight.value);
		}

		int maxLines = renderState.getMaxLines();
		// 0 means no limit; any other value caps the lines and ends the last one with an ellipsis.
		if (maxLines != 0) {
			textView.setMaxLines(maxLines);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text is rebuilt before the container measures, so the TextView is measured with
		// current content.
		setText(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setText(int widthMeasureSpec) {
		if (textView == null) {
			return;
		}
		// The spec's size is used until the view has a width, then the current width; setMaxWidth
		// here replaces, for this pass, any max width preLayout set.
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		if (getWidth() != 0) {
			width = getWidth();
		}

		textView.setText("");
		textView.setMaxWidth(width);

		Queue<TextSpanBuilder> builders = ((RcTextElement) element).getTextElements((RcTextElement) element);


		// A single builder is shown as is; an empty queue leaves the text empty because the loop
		// does nothing.
		if (builders.size() == 1) {
			textView.setText(builders.peek().getSpannable());
		} else {
			while (!builders.isEmpty()) {
				TextSpanBuilder builder = builders.poll();
				// a line-break entry only adds a newline
				if (builder.isEnabled()) {
					textView.append("\n");
				} else {
					textView.append(builder.getSpannable());
				}
			}
		}

	}

	public void setSecretValue(String value) {
		if (textView != null) {
			// A second call before restoreSecretValue saves the text then shown, so restoring
			// brings back that text rather than the earlier one.
			original = textView.getText();
			textView.setText(value);
		}
	}

	public void restoreSecretValue() {
		// Does nothing if no text was saved. Clearing original makes a second call a no-op.
		if (textView != null && original != null) {
			textView.setText(original);
			original = null;
		}
	}
}
