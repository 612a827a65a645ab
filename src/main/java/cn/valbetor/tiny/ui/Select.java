/*
 * Turns a markup element into a drop-down picker: each child element becomes an option held by the
 * adapter, and a tap opens either a popup list under the view (flat="true") or a single-choice
 * dialog. Picking an option copies its "value" attribute onto the element, fires the element's
 * onblur and the option's own onClick with a null event, and redraws. preLayout fills the shared
 * textPaint from the render state. onMeasure sizes the view around the text and reads showArrow,
 * and dispatchDraw paints that text, clipped with "..." to fit, plus an optional grey arrow. The
 * paint therefore has to be set up before measuring and drawing.
 */
package cn.valbetor.tiny.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.TextShadow;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.TinyUtil;

public class Select extends Box implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{

	/**
	 * Kept so blur and onDestroy can dismiss the dialog; only the non-flat path assigns it.
	 */
	private AlertDialog dialog;
	/**
	 * Rebuilt on each flat showOptions call; onDestroy dismisses the latest one.
	 */
	private PopupWindow popupWindow;
    protected TextPaint textPaint=new TextPaint();
	protected Rect textBounds=new Rect();
	/**
	 * Index preselected in the dialog; -1 shows no item checked. Only the dialog callback updates
	 * it, so a pick made in the flat popup is not reflected here.
	 */
	private int checkedIndex = -1;
	/**
	 * Set in onMeasure from the showArrow attribute and read in dispatchDraw, so it stays false
	 * until the first measure.
	 */
	private boolean showArrow = false;
	/**
	 * This initializer runs after the Box constructor returns and before the constructor body, so
	 * the inherited element is available here and the loop below can fill the adapter.
	 */
	private TmlElementAdapter adapter = new TmlElementAdapter(getContext(), this.element, R.layout.select_item);
	/**
	 * Arrow size in pixels, recomputed on each draw while showArrow is set; it drives both the
	 * triangle and the width reserved for it.
	 */
	private int arrowSize;
	/** 扁平化界面 */
	private boolean flat;

	public Select(final Context context,final TmlElement element)
	{
		super(context,element);
		// Only element children become options, in document order, which is also the order of
		// positions in the popup and dialog; text and other nodes are skipped.
		for( final Node node : this.element.getChildNodes() )
		{
			if( node instanceof TmlElement ) 
			{
				TmlElement tmlNode=((TmlElement)node);
				if(tmlNode.getNodeType()==Node.ELEMENT_NODE)
					adapter.addItem(tmlNode);
			}
		}

		// Only the exact string "true" disables the picker; any other value or no attribute leaves
		// it clickable.
		if(this.element.getAttribute("disable")!=null && this.element.getAttribute("disable").equals("true"))
		{
			setClickable(false);
			setFocusable(false);
		}
		else
		{
			setClickable(true);
			setFocusable(true);
		}

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The attribute is checked again at tap time, so disabling it after construction
				// still keeps the options from opening.
				if(!"true".equals(Select.this.element.getAttribute("disable"))){
					showOptions();
					element.onfocus();
				}
			}
		});
		// Read once here, so changing the attribute later does not switch between popup and
		// dialog.
		this.flat = element.getAttribute("flat")!=null && element.getAttribute("flat").equals("true") ? true : false;
	}

	/**
	 * 显示所有选项
	 */
	public void showOptions() {
		if(flat){
			ListView listView = new ListView(getContext());
			listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
			listView.setDivider(null);
			listView.setAdapter(adapter);

			popupWindow = new PopupWindow(getContext());
			popupWindow.setWidth(this.getMeasuredWidth());

			int count = adapter.getCount();
			// Heights are in pixels at 54 per row: three options give 162, and five or more are
			// capped at 216, four rows, with the rest scrolled. With no options the height is
			// never set.
			if (count>0){
				if (count>4){
					popupWindow.setHeight(216);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						listView.setScrollBarFadeDuration(0);
						listView.setFastScrollEnabled(false);
					}
				} else {
					popupWindow.setHeight(count*54);
				}
			}
			popupWindow.setContentView(listView);
			ColorDrawable dw = new ColorDrawable(android.graphics.Color.WHITE);
			popupWindow.setBackgroundDrawable(dw);

			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			if (!popupWindow.isShowing() ) {
				popupWindow.showAsDropDown(this);
			}
			// Same steps as onItemClick below, but it redraws with invalidate and fires the
			// option's onClick before the element's onblur.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					TmlElement selectItem=(TmlElement)adapter.getItem(position);
					popupWindow.dismiss();
					if(element!=null){
						element.setAttribute("value", selectItem.getAttribute("value"));
						invalidate();
					}
					selectItem.onClick(null);
					element.onblur();
				}
			});
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			if(element.getAttribute("tip")!=null)
				builder.setTitle(element.getAttribute("tip"));

			// setSingleChoiceItems routes the pick to onClick(DialogInterface, int) of this class,
			// and checkedIndex preselects the last dialog choice.
			dialog = builder.setSingleChoiceItems(adapter, checkedIndex, this).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TmlElement selectItem=(TmlElement)adapter.getItem(position);
		popupWindow.dismiss();
		if(element!=null){
			element.setAttribute("value", selectItem.getAttribute("value"));
			element.onblur();
			postInvalidate();
		}

		if(selectItem!=null)
			selectItem.onClick(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Remembered so the next dialog opens with this option checked.
		checkedIndex = which;
		TmlElement selectItem=(TmlElement)adapter.getItem(which);
		// The dialog is closed before the value changes and before any onblur or onClick handler
		// runs.
		dialog.dismiss();
		if(element!=null){
			element.setAttribute("value", selectItem.getAttribute("value"));
			element.onblur();
			postInvalidate();
		}

		if(selectItem!=null)
			selectItem.onClick(null);
	}

	@Override
	public void preLayout()
	{
		super.preLayout();
		if(element!=null && element.getRenderState()!=null)
		{
			RenderState renderState=element.getRenderState();
			TextShadow textShadow=renderState.getTextShadow();
			Font font=renderState.getFont();
			HexColor color=renderState.getColor();
			
			textPaint.setTextSize(font.getFontSize());
			textPaint.setAntiAlias(true);
			
			if(color!=null)
				textPaint.setColor(color.getRGB());
			
			// The two style checks exclude each other; for any other style the typeface from an
			// earlier call is kept, since textPaint is reused.
			if(font.fontStyle==Font.BOLD)
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			
			if(font.fontStyle==Font.ITALIC)
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
			
			if(textShadow!=null)
				textPaint.setShadowLayer(textShadow.getRadius(), textShadow.getDx(), 
						textShadow.getDy(), textShadow.getColor());
		}
	}
	
	@Override
	public void focus()
	{
	}
	
	@Override
	public void blur()
	{
		if(dialog != null)
			dialog.dismiss();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		
		if(element!=null && element.getRenderState()!=null)
		{
			final RenderState renderState=element.getRenderState();
			
			final int widthSpecMode    = View.MeasureSpec.getMode(widthMeasureSpec);
			final int heightSpecMode   = View.MeasureSpec.getMode(heightMeasureSpec);
        	
        	int measuredWidth  = getMeasuredWidth();
        	int measuredHeight = getMeasuredHeight();

			String value = element.getAttribute("value");
			String tip = element.getAttribute("tip");
			if (!TextUtils.isEmpty(element.getAttribute("showArrow"))) {
				showArrow = Boolean.parseBoolean(element.getAttribute("showArrow"));

			}

			String caption = null;
			// The last child whose value matches and which has a caption wins; without a match the
			// raw value itself is measured.
			for( final Node node : this.element.getChildNodes() )
				if( node instanceof TmlElement && ((TmlElement)node).getNodeType()==Node.ELEMENT_NODE && value!=null && value.equals(((TmlElement)node).getAttribute("value")) && ((TmlElement)node).getAttribute("caption")!=null )
					caption = ((TmlElement)node).getAttribute("caption");
			if(caption!=null)
				value = caption;

			// The size is measured from the caption of the option matching the value. With no
			// value it falls back to the tip, and with no tip to the default prompt.
			if(TextUtils.isEmpty(value))
				value = TextUtils.isEmpty(tip) ? "请选择" : tip;

			CssLength cssWidth = renderState.getWidth();
			CssLength cssHeight = renderState.getHeight();

			textPaint.getTextBounds(value, 0, value.length(), textBounds);

        	// Width is text width plus one font spacing plus horizontal padding, so text 80 px
        	// wide with spacing 20 and padding 10 on each side gives 120. Height is text height
        	// plus descent plus vertical padding. No room for the arrow is added here.
        	setMeasuredDimension(((cssWidth==null && (widthSpecMode == View.MeasureSpec.AT_MOST || widthSpecMode==View.MeasureSpec.UNSPECIFIED)) ? (
        			textBounds.width() + (int)textPaint.getFontSpacing() + this.getPaddingLeft() + this.getPaddingRight()) : measuredWidth), 
        			(cssHeight==null && (heightSpecMode == View.MeasureSpec.AT_MOST || heightSpecMode == View.MeasureSpec.UNSPECIFIED) ? 
        			(textBounds.height()+(int)textPaint.descent() + this.getPaddingTop() + this.getPaddingBottom()) : measuredHeight));
    	}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		if(element!=null && element.getRenderState()!=null)
		{
			final RenderState renderState=element.getRenderState();
			String text = "";
			int  x = 0;
			float y;
			
			if(element.getAttribute("value")!=null)
			{
				final HexColor color=renderState.getColor();
				textPaint.setColor(color.getRGB());
				
				String value = element.getAttribute("value");
				for( final Node node : this.element.getChildNodes() )
				{
					if( node instanceof TmlElement ) 
					{
						TmlElement tmlNode=((TmlElement)node);
						if(tmlNode.getNodeType()==Node.ELEMENT_NODE)
							if(tmlNode.getAttribute("value")!=null && tmlNode.getAttribute("value").equals(value) &&
								tmlNode.getAttribute("caption")!=null)
								text = tmlNode.getAttribute("caption");
					}
				}
			}
			
			if(TextUtils.isEmpty(text) && element.getAttribute("tip")!=null)
			{
				textPaint.setColor(Color.parseColor("#cccccc"));
				text = element.getAttribute("tip");
			}
			
			if(TextUtils.isEmpty(text) && element.getFirstChild()!=null && !TextUtils.isEmpty(element.getFirstChild().getAttribute("caption")))
				text = element.getFirstChild().getAttribute("caption");
			
			int textWidth = TinyUtil.getTextWidth(textPaint, text);
			
			// x is first set for the full text; center and right are recomputed after clipping
			// because the width may shrink.
			x = getPaddingLeft();
			int textAlign = renderState.getTextAlign();
			if (textAlign == RenderState.TEXT_ALIGN_LEFT) {
				x = getPaddingLeft();
			}
			if (textAlign == RenderState.TEXT_ALIGN_CENTER) {
				x = (getMeasuredWidth() - textWidth)/2;
			}
			if (textAlign == RenderState.TEXT_ALIGN_RIGHT) {
				x = getMeasuredWidth() - textWidth - getPaddingRight();
			}
			
			int      markerLength = 0;
			final Border border=renderState.getBorder();
			
			if(border!=null)
            	markerLength = (int)border.insets.getBottom();
			
			// Starts from the vertical middle, lifted by the bottom border inset, using integer
			// division of the height.
			y = getMeasuredHeight()/2-markerLength;
			
            // Initial height measurements
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
			// Shifts the baseline so the glyph box is centred: for a 40 px view with no border,
			// top -30 and bottom 8, y goes from 20 to 20 + 19 - 8 = 31.
			y += ((metrics.bottom - metrics.top) / 2 - metrics.bottom);
			int viewW =  getMeasuredWidth();
			int viewH =  getMeasuredHeight();

			// draw arrow
			if (showArrow) {
				Font font = renderState.getFont();
				// For font size 30 the arrow is 18 px; a non-positive size falls back to ten times
				// TinyContext.ratio.
				double fontSize = font.getFontSize() > 0 ? font.getFontSize() * 0.6 : TinyContext.ratio * 10.0F;
				arrowSize = (int) fontSize;
			}
			int viewWidth = getMeasuredWidth();
			try {
				int length = text.length();
				// With the arrow shown, three arrow widths are kept free on the right, 54 px for
				// an 18 px arrow.
				int realWidth = viewWidth;
				if (showArrow) {
					realWidth = viewWidth - arrowSize * 3;
				}
				// Each pass keeps one character fewer of the prefix and appends "...", so "abcdef"
				// becomes "abcde..." and then "abcd...". If even "..." does not fit, length goes
				// negative, substring throws, and the catch leaves the last text that was built.
				while (textWidth > realWidth) {
					length--;
					text = text.substring(0, length) + "...";
					textWidth = TinyUtil.getTextWidth(textPaint, text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (textAlign == RenderState.TEXT_ALIGN_CENTER) {
				x = (getMeasuredWidth() - textWidth)/2;
			}
			if (textAlign == RenderState.TEXT_ALIGN_RIGHT) {
				x = getMeasuredWidth() - textWidth - getPaddingRight();
			}
			canvas.drawText(text, x, y, textPaint);

			if (showArrow) {
				// A downward triangle two arrow sizes wide and one high, with its tip at viewW -
				// 2a. For a 300 by 60 view and a = 18 the points are (264, 39), (282, 21) and
				// (246, 21).
				Path path = new Path();

				path.moveTo(viewW - arrowSize - arrowSize, (arrowSize + viewH) / 2f);
				path.lineTo(viewW - arrowSize, (viewH - arrowSize) / 2f);
				path.lineTo(viewW - arrowSize - arrowSize - arrowSize, (viewH - arrowSize) / 2f);

				Paint paint = new Paint();

				paint.setAntiAlias(true);
				paint.setColor(Color.parseColor("#CCCCCC"));// 设置为灰色
				paint.setStyle(Paint.Style.FILL); // 设置为实心
				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}
		if(popupWindow!=null){
			popupWindow.dismiss();
			popupWindow=null;
		}
	}
}
