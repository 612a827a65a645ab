/*
 * Builds a styled SpannableString for a text node's text from the node's render state. The
 * constructor adds an underline or strike-through span and, for onclick or href attributes, click
 * spans, notifying the tag element for each one. Every getSpannable call runs applyStyle, which
 * configures a private TextPaint and adds color, size, style and custom typeface spans over the
 * whole text. applyStyle also measures the text bounds. The nested OnClickSpan forwards taps to
 * the node's onClick, and HrefSpan opens the link with an ACTION_VIEW intent.
 */
package cn.valbetor.tiny.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.tml.dom.impl.RcTextElement;
import cn.valbetor.tiny.util.TinyUtil;

import java.lang.ref.SoftReference;

public class TextSpanBuilder {

    protected RcTextElement node;
    protected String text;
    /**
     * Used for styling state and measuring bounds inside this class; the returned spannable
     * carries its own spans.
     */
    private TextPaint paint = new TextPaint();
    private SpannableString spannable;
    private boolean enabled = false;
    /**
     * applyStyle fills both with the same measured glyph box, then replaces them with a box
     * starting at 0,0 when a line height is set.
     */
    private Rect bounds = new Rect();
    private Rect baseBounds = new Rect();
    /**
     * -1 means no line height; once read from the render state the value is kept for later calls.
     */
    private float lineHeight = -1;

    /**
     * When text is null no spannable is made and getSpannable returns null; tag must be non-null
     * whenever node has onclick or href, since it is notified for each click span.
     */
    public TextSpanBuilder(RcTextElement node, String text, boolean enabled, RcTextElement tag) {
        this.node = node;
        this.text = text;
        this.enabled = enabled;
        if (text != null) {
            spannable = new SpannableString(text);
            if(node != null){
                if(node.getRenderState() != null){
                    if(spannable != null){
                        String decoration = node.getRenderState().getTextDecoration();
                        if("underline".equals(decoration)){
                            paint.setUnderlineText(true);
                            spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if("line-through".equals(decoration)){
                            spannable.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            
            if(node != null){
            	// A node with both onclick and href gets two click spans over the same range, and
            	// the tag is notified twice.
            	if (node.getAttribute("onclick") != null && spannable != null) {
                	spannable.setSpan(new OnClickSpan(node), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                	tag.notifyTagChanged();
                }
            	
            	if (node.getAttribute("href") != null && spannable != null) {
                	String href = node.getAttribute("href");
                	spannable.setSpan(new HrefSpan(href), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                	tag.notifyTagChanged();
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SpannableString getSpannable() {
        // applyStyle runs on every call, so each call attaches new span objects on top of those
        // from earlier calls.
        applyStyle();
        return spannable;
    }

    private void applyStyle() {
        if (node != null) {
            // Requires a non-null render state here, unlike the constructor, which checks for it.
            Font font = node.getRenderState().getFont();
            HexColor color = node.getRenderState().getColor();
            paint.setTextSize(font.getFontSize());
            paint.setAntiAlias(true);
            if (color != null) {
                paint.setColor(color.getRGB());
            }
            String fontFamily = font.fontFamily;
            // Tiny.fontFaces maps family names to loaded typefaces; unknown families fall back to
            // Typeface.DEFAULT.
            Typeface typeface = Typeface.DEFAULT;
            if (Tiny.fontFaces.get(fontFamily) != null) {
                typeface = Tiny.fontFaces.get(fontFamily);
            }
            // fontStyle: 0 常规, 1 粗体, 2 斜体
            paint.setFakeBoldText(false);
            if (font.fontStyle == Font.NORMAL) {
                paint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
            }
            if (font.fontStyle == Font.BOLD) {
                paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
                paint.setFakeBoldText(true);
            }
            if (font.fontStyle == Font.ITALIC) {
                paint.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
            }
            if (node.getRenderState().getLineHeight() != null) {
                lineHeight = node.getRenderState().getLineHeight().value;
            }
            if (spannable != null) {
                if (color != null) {
                    spannable.setSpan(new ForegroundColorSpan(color.getRGB()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                spannable.setSpan(new AbsoluteSizeSpan((int) font.getFontSize()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (font.fontStyle == Font.NORMAL) {
                    spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (font.fontStyle == Font.BOLD) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (font.fontStyle == Font.ITALIC) {
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The typeface span is added only for registered families, so other text keeps the
                // typeface of the view that shows it.
                if (Tiny.fontFaces.get(fontFamily) != null) {
                    spannable.setSpan(new CustomTypefaceSpan(typeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (text != null) {
                paint.getTextBounds(text, 0, text.length(), baseBounds);
                paint.getTextBounds(text, 0, text.length(), bounds);
                // Glyph box height, for example top -20 and bottom 5 give 25.
                int height = Math.abs(bounds.bottom - bounds.top);

                // With line height 40 and glyph height 25, both boxes become 0,0 to width plus
                // font spacing by 65.
                if (lineHeight != -1) {
                    bounds.left = 0;
                    bounds.top = 0;
                    bounds.right = TinyUtil.getTextWidth(paint, text) + (int) paint.getFontSpacing();
                    bounds.bottom = (int) lineHeight + height;
                    baseBounds.left = 0;
                    baseBounds.top = 0;
                    baseBounds.right = TinyUtil.getTextWidth(paint, text) + (int) paint.getFontSpacing();
                    baseBounds.bottom = height + (int) lineHeight;
                }
            }
        }
    }

	private static class OnClickSpan extends ClickableSpan {

        private SoftReference<RcTextElement> nodeRef;

        OnClickSpan(RcTextElement node) {
            nodeRef = new SoftReference<RcTextElement>(node);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Uses the paint's linkColor instead of the node's own color.
            tp.setColor(tp.linkColor);
            // The node is held softly: once it is collected, the span draws without underline and
            // taps do nothing.
            RcTextElement node = nodeRef.get();
            if (node != null && node.getRenderState() != null) {
                if ("underline".equals(node.getRenderState().getTextDecoration())) {
                    tp.setUnderlineText(true);
                } else {
                    tp.setUnderlineText(false);
                }
            } else {
                tp.setUnderlineText(false);
            }
        }

        @Override
        public void onClick(View widget) {
            RcTextElement node = nodeRef.get();
            if (node != null) {
                // The node's click handler is called with a null view.
                node.onClick(null);
            }
        }

    }
	/**
	 * 处理href标签点击事件
	 */
    private static class HrefSpan extends ClickableSpan {
    	private String url = "";
    	
    	HrefSpan(String url){
    		this.url = url;
    	}
    	@Override  
        public void updateDrawState(TextPaint ds) {  
            super.updateDrawState(ds);  
            ds.setUnderlineText(true);  
        }
        @Override
        public void onClick(View widget) {
        	Uri uri = Uri.parse(url);
            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Tags the intent with this app's package name under Browser.EXTRA_APPLICATION_ID.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can open this link; the click is ignored.
            }
        }
    }
}
