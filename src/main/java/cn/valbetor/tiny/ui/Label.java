/*
 * Draws one line of text taken from the element's "value" attribute. preLayout loads size, colour,
 * typeface, style, shadow and any text gradient from the render state into a TextPaint. onMeasure
 * reloads the value and sizes the view to the text where no CSS size or box parent sets it.
 * Drawing then shrinks the font or cuts the text with "...", aligns it, centres the baseline and
 * applies a decoration. setSecretValue pins a value so measuring stops reloading it until
 * refreshValue.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.Gradient;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.css.render.TextShadow;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.TinyUtil;

public class Label extends Box
{
	/**
	 * Shared by preLayout, measuring and drawing. A shrunk text size, shader or decoration flags
	 * set while drawing stay on it until preLayout sets the size again.
	 */
	protected TextPaint paint = new TextPaint();
	protected Rect textBounds = new Rect();
	private Gradient gradient = null;
	private String value;
	private LinearGradient shader = null;
	/**
	 * While true, onMeasure skips loadValue, so a value from setSecretValue survives layout
	 * passes.
	 */
	private boolean secretValueSet = false;
	 

	public Label( Context ctx, TmlElement element )
	{
		super(ctx, element);
		
		if(TinyConfig.Support_Appium){
			// Runs 100 ms later on the Box handler and uses element.getId(), while preLayout uses
			// the "id" attribute.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String id = element.getId();
					setContentDescription(id);
				}
			}, 100);
		}
	}

	@Override
	public void preLayout()
	{
		super.preLayout();

		if (element == null || element.getRenderState() == null)
			return;
		
		RenderState state = element.getRenderState();
		TextShadow textShadow = state.getTextShadow();
		Gradient gradient = state.getTextGradient();
		Font font = state.getFont();
		HexColor color = state.getColor();
		paint.setTextSize(font.getFontSize());
		paint.setAntiAlias(true);
		if (color != null)
			paint.setColor(color.getRGB());
		String fontfamily = font.fontFamily;
		Typeface face = Typeface.DEFAULT;
		// Uses a face registered under the font family, or the default typeface otherwise.
		if (Tiny.fontFaces.get(fontfamily) != null) {
			face = Tiny.fontFaces.get(fontfamily);
		}
		// Only the three listed styles set a typeface, and the italic one also skews the glyphs by
		// -0.1.
		if (font.fontStyle == Font.NORMAL) {
			paint.setTypeface(Typeface.create(face, Typeface.NORMAL));
		}
		if (font.fontStyle == Font.BOLD) {
			paint.setTypeface(Typeface.create(face, Typeface.BOLD));
		}
		if (font.fontStyle == Font.ITALIC) {
			paint.setTypeface(Typeface.create(face, Typeface.ITALIC));
			paint.setTextSkewX(-0.1f);
		}
		if (textShadow != null)
			paint.setShadowLayer(textShadow.getRadius(), textShadow.getDx(), textShadow.getDy(), textShadow.getColor());
		// A null text gradient never clears one set earlier. The shader built from it is
		// rebuilt on every draw.
		if(gradient != null) {
			this.gradient = gradient;
		}
		if(TinyConfig.Support_Appium){
			String id = element.getAttribute("id");
			if(id != null && !id.equals("")){
				setContentDescription(id);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (element == null || element.getRenderState() == null)
			return;
		
		RenderState state = element.getRenderState();
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// Only a visible label is resized; otherwise the base measure stands.
		if (getVisibility() == View.VISIBLE)
		{
			if (!secretValueSet)
				loadValue();
			CssLength he = state.getHeight();
			if (getValue() != null)
			{
				CssLength wi = state.getWidth();
				paint.getTextBounds(getValue(), 0, getValue().length(), textBounds);
				Paint.FontMetrics metrics = paint.getFontMetrics();
				//如果当前元素的父元素不是一个hbox而当前元素没有设置width属性，则width=text width
				if (element.getParentNode() != null && !element.getParentNode().getNodeName().equals("hbox") && wi == null)
					width = TinyUtil.getTextWidth(paint, getValue()) + getPaddingLeft() + getPaddingRight();

				// Unless the parent is a vbox or a height is set, the height is the font box plus
				// padding. For example, top -30.2 and bottom 7.9 give ceil(38.1) = 39.
				// LabelIgnoreLeading switches the box to ascent and descent.
				if (element.getParentNode() != null && !element.getParentNode().getNodeName().equals("vbox") && he == null)
				{
					if (!TinyConfig.LabelIgnoreLeading)
						height = Math.abs(roundUp(metrics.bottom - metrics.top)) + getPaddingTop() + getPaddingBottom();
					else
						height = Math.abs(roundUp(metrics.descent - metrics.ascent)) + getPaddingTop() + getPaddingBottom();
				}
				
				setMeasuredDimension(width, height);
			}
			else
			{
				setMeasuredDimension(width, height);
			}
		}
	}
	


	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		String text = getValue();
		drawValueText(canvas, text);
	}

	private void drawValueText(Canvas canvas, String text)
	{
		if (TextUtils.isEmpty(text) || element == null || element.getRenderState() == null)
			return;
		
		int align = element.getRenderState().getTextAlign();
		int xPos = getPaddingLeft();
		int textWidth = TinyUtil.getTextWidth(paint, text);
		int realWidth = getMeasuredWidth();
		int realHeight = getMeasuredHeight();
		
		// A width or height with unit 1 that is smaller than the measured size caps the space used
		// for fitting and alignment.
		if(element != null&&element.getRenderState()!=null){
			if(element.getRenderState().getWidth()!=null&&element.getRenderState().getWidth().unit ==1){
				if(element.getRenderState().getWidth().value<realWidth){
					realWidth = (int)element.getRenderState().getWidth().value;
				}
			}
			if(element.getRenderState().getHeight()!=null&&element.getRenderState().getHeight().unit == 1){
				if(element.getRenderState().getHeight().value<realHeight){
					realHeight = (int) element.getRenderState().getHeight().value;
				}
			}
		}
		
		
		//渐变色	
		if(gradient != null) {
			// Each gradient coordinate maps 0 to the start, 1 to the middle and any other value to
			// the far end. Across, the span is the text width; down, it is realHeight. So startX 0
			// and endX 2 give x1 0 and x2 textWidth.
			float fromX = gradient.getStartX();
			float fromY = gradient.getStartY();
			float x1 = 0;
			float y1 = 0;
			float x2 = 0;
			float y2 = 0;
			if(fromX == 0.0) {
				x1 = 0;
			}
			else if(fromX == 1.0) {
				x1 = textWidth/2.0f;
			}
			else {
				x1 = textWidth;
			}
			
			if(fromY == 0.0) {
				y1 = 0;
			}
			else if(fromY == 1.0) {
				y1 = realHeight/2.0f;
			}
			else {
				y1 = realHeight;
			}
			
			float endX = gradient.getEndX();
			float endY = gradient.getEndY();
			if(endX == 0.0) {
				x2 = 0;
			}
			else if(endX == 1.0) {
				x2 = textWidth/2.0f;
			}
			else {
				x2 = textWidth;
			}
			
			if(endY == 0.0) {
				y2 = 0;
			}
			else if(endY == 1.0) {
				y2 = realHeight/2.0f;
			}
			else {
				y2 = realHeight;
			}
			 shader = new LinearGradient(x1, y1, x2, y2, gradient.getStartColor(),
					gradient.getEndColor(), Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}

		Font font = element.getRenderState().getFont();
		//组件自适应
		if (font.fontFit != Font.NONE) {
			// Shrinks by 1 px until the text fits inside the padded width or the size reaches 0.
			// The smaller size stays on the paint for later measuring.
			float fontSize = font.getFontSize();
			try {
				int targetWidth = realWidth - getPaddingLeft() - getPaddingRight();
				while (textWidth > targetWidth && fontSize > 0) {
					fontSize--;
					paint.setTextSize(fontSize);
					textWidth = TinyUtil.getTextWidth(paint, text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
		//多余文本出现...
		{
			try {
				// Each pass keeps one fewer of the original characters and adds "...", checking
				// against the full width without padding. If count drops below zero, substring
				// throws and the catch keeps the last shortened text.
				int count = text.length();
				while (textWidth > realWidth) {
					count--;
					String str = text.substring(0, count);
					str += "...";
					text = str;
					textWidth = TinyUtil.getTextWidth(paint, text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//文本对其方式
		if (align == RenderState.TEXT_ALIGN_LEFT)
			xPos = getPaddingLeft();
		// Centring ignores padding, while right alignment subtracts the right padding.
		if (align == RenderState.TEXT_ALIGN_CENTER)
			xPos = (realWidth - textWidth) / 2;
		if (align == RenderState.TEXT_ALIGN_RIGHT)
			xPos = realWidth - textWidth - getPaddingRight();

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Puts the middle of the top-to-bottom glyph box at half the measured height: height 40,
		// top -30 and bottom 8 give a baseline of 11 + 20 = 31.
		float y = (-fontMetrics.top - fontMetrics.bottom) / 2.0f + getMeasuredHeight() / 2.0f;

		//文字居中，排除padding
		float halfHeight = getMeasuredHeight() / 2.0f;
		float ascent = -fontMetrics.top;
		// freeSpace is the gap left above and below the centred glyph box. A top padding larger
		// than it moves the baseline down, and a larger bottom padding moves it up.
		float freeSpace = halfHeight - (fontMetrics.bottom + ascent) / 2.0f;
		float offsetTop = getPaddingTop() > freeSpace ? getPaddingTop() - freeSpace : 0;
		float offsetBottom = getPaddingBottom() > freeSpace ? getPaddingBottom() - freeSpace : 0;
		y = y + offsetTop - offsetBottom;

		//文本添加装饰线
		String textDecoration = element.getRenderState().getTextDecoration();
		if("underline".equals(textDecoration)) {
			// Underline and line-through are exclusive, and any other decoration clears both
			// flags.
			paint.setFlags((paint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG) | Paint.UNDERLINE_TEXT_FLAG);
		}else if("line-through".equals(textDecoration)) {
			paint.setFlags((paint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG) | Paint.STRIKE_THRU_TEXT_FLAG);
		}else {
			paint.setFlags(paint.getFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG));
		}
		 
		canvas.drawText(text, xPos, y, paint);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private int roundUp(float value)
	{
		return (int)(Math.ceil(value));
	}

	public void setEnabledAsync(final boolean enabled)
	{
		// Posted to the handler so that callers on other threads can change the enabled state.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setEnabled(enabled);// 设置是否可用
				TinyLog.i("Button", "设置enable");
			}
		});
	}

	/**
	 * Pins the value against reloads and resizes the view to the bare text width, without padding.
	 */
	public void setSecretValue(String value)
	{
		secretValueSet = true;
		setValue(value);
		int sValue = TinyUtil.getTextWidth(paint, value);
		resizeToWidth(sValue);
		this.invalidate();
	}

	private void resizeToWidth(int width)
	{
		// Re-lays out around the same centre with 1 extra pixel on each side: going from 100 to
		// 120 gives diff 10, and the width becomes 122.
		if (getWidth() != width)
		{
			int diff = (width - getWidth()) / 2;
			layout((getLeft() - diff-1), getTop(), getRight() + diff+1, getBottom());
		}
	}

	/**
	 * Re-reads the value attribute, unpins it, and resizes the same way as setSecretValue.
	 */
	public void refreshValue()
	{
		String value = element.getAttribute("value");
		secretValueSet = false;
		setValue(value);
		int sValue = TinyUtil.getTextWidth(paint, value);
		resizeToWidth(sValue);
		this.invalidate();
	}

	public String getValue()
	{
		return value;
	}

	public void loadValue()
	{
		// Called on every visible measure unless a secret value is set, so the value attribute
		// is re-read each layout pass.
		this.setValue(element.getAttribute("value"));
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
