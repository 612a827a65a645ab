/*
 * Supplies a select element's options to a list widget, using one inflated layout for both the
 * closed view and the dropdown rows. bindView reuses or inflates a LinearLayout row and finds its
 * text view. It then copies the item's render state onto the row: alignment, padding plus border,
 * font size, text color, background and caption. Each row is as tall as the parent select's
 * measured height. addItem appends options and refreshes observers.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.css.render.Background;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * select组件中下拉选项适配器
 */
public class TmlElementAdapter extends BaseAdapter {
	/**
	 * Untyped list; bindView casts each entry to TmlElement, so only addItem's TmlElements should
	 * go in.
	 */
	private List items;
	private LayoutInflater inflater;
	private int dropDownResId;
	private int layoutResId;
	/**
	 * Set to R.id.itemText, so the row layout must be a LinearLayout containing a TextView with
	 * that id.
	 */
	private int textViewId = 0;
	private boolean autoNotify = true;
	/**
	 * Overwritten on each bindView call, so these hold the styles of the last bound item.
	 */
	protected Background background = null;
	protected Font font = null;
	protected HexColor color = null;
	private int textAlign = -1;
	private TmlElement element;
	private Context context;

	public TmlElementAdapter(Context ctx, TmlElement element, int textViewResourceId) {
		this.element = element;
		this.context = ctx;
		// The same resource serves both the closed view and the dropdown rows.
		init(ctx, textViewResourceId, R.id.itemText, new ArrayList());
	}

	/**
	 * override this method
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return bindView(position, convertView, parent, layoutResId, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, dropDownResId, true);
	}

	/**
	 * 设置默认样式
	 */
	private View bindView(int position, View convertView, ViewGroup parent, int resId, boolean isDropDown) {
		TmlElement item = (TmlElement) getItem(position);
		LinearLayout root = null;
		if(convertView == null){
			// Recycled views are cast to LinearLayout without a check, like freshly inflated ones.
			root = (LinearLayout)this.inflater.inflate(resId, parent, false);
		} else {
			root = (LinearLayout) convertView;
		}
		TextView tv = (TextView)root.findViewById(textViewId);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
		RenderState renderState = item.getRenderState();
		// A null render state falls back to black text, white background, unchanged padding and
		// untouched alignment.
		font = (renderState != null ? renderState.getFont() : null);
		color = (renderState != null ? renderState.getColor() : null);
		background = (renderState != null ? renderState.getBackground() : null);
		textAlign = (renderState != null ? renderState.getTextAlign() : -1);
		tv.getGravity();
		// 0: 左对齐, 1: 居中, 2: 右对齐
		if(textAlign == RenderState.TEXT_ALIGN_LEFT){
			lp.gravity = Gravity.LEFT;
			tv.setLayoutParams(lp);
		}
		if(textAlign == RenderState.TEXT_ALIGN_CENTER){
			lp.gravity = Gravity.CENTER;
			tv.setLayoutParams(lp);
		}
		if(textAlign == RenderState.TEXT_ALIGN_RIGHT){
			lp.gravity = Gravity.RIGHT;
			tv.setLayoutParams(lp);
		}
		Insets padding = null;
		Border border = null;
		if(renderState != null){
			renderState.getMarginInsets();
			padding = renderState.getPaddingInsets();
			border = renderState.getBorder();
			renderState.getHeight();
		}
		// Padding and border widths are truncated separately and then added: padding 1.5 with
		// border 1.5 gives 1 + 1 = 2 px.
		if(padding != null){
			if(border != null && border.insets != null){
				Insets borderInset = border.insets;
				root.setPadding(
						(int)padding.getLeft() + (int)borderInset.getLeft(),
						(int)padding.getTop()  + (int)borderInset.getTop(), 
						(int)padding.getRight() + (int)borderInset.getRight(), 
						(int)padding.getBottom() + (int)borderInset.getBottom());
			} else {
				root.setPadding(
						(int)padding.getLeft(), 
						(int)padding.getTop(), 
						(int)padding.getRight(), 
						(int)padding.getBottom());
			}
		}
		if(font != null){
			// setTextSize(float) reads the value as sp, so the stored pixel size is converted
			// first.
			tv.setTextSize(DensityUtil.px2dip(this.context, font.getFontSize()));
		}
		if(color != null){
			tv.setTextColor(color.getRGB());
		} else {
			tv.setTextColor(HexColor.BLACK.getRGB());
		}
		if(background != null && background.color != null){
			root.setBackgroundColor(background.color.getRGB());
		} else {
			// Set on every bind so a recycled row does not keep an earlier item's color.
			root.setBackgroundColor(HexColor.WHITE.getRGB());
		}
		if(item.getAttribute("caption") != null){
			tv.setText(item.getAttribute("caption"));
		} else {
			tv.setText("");
		}
		// The item's parent must be a TmlElement with a renderable; using its measured height
		// makes each row as tall as the closed select.
		TmlElement select = (TmlElement)item.getParentNode();
		lp.height = select.getRenderable().getMeasuredHeight();
		if(border != null && border.insets != null) {
			float top = border.insets.getTop();
			float right = border.insets.getRight();
			float bottom = border.insets.getBottom();
			float left = border.insets.getLeft();
			// The background drawable depends on which border sides are non-zero and replaces the
			// color set above: bottom alone missing gives select_bg_1, top and bottom missing
			// gives select_bg_2, top alone missing gives select_bg_3, anything else select_bg.
			if(top != 0f && right!= 0f && bottom == 0f && left != 0f){
				root.setBackgroundResource(R.drawable.select_bg_1);
			}else if(top == 0f && right != 0f && bottom == 0f && left != 0f){
				root.setBackgroundResource(R.drawable.select_bg_2);
			}else if(top == 0f && right != 0f && bottom != 0f && left != 0f){
				root.setBackgroundResource(R.drawable.select_bg_3);
			} else {
				root.setBackgroundResource(R.drawable.select_bg);
			}
		}
		return root;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	private void init(Context ctx, int resource, int textViewResourceId,
			List items) {
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dropDownResId = resource;
		layoutResId = resource;
		this.items = items;
		textViewId = textViewResourceId;
	}

	/**
	 * While autoNotify is on, every add triggers its own refresh, so adding n items notifies n
	 * times.
	 */
	public void addItem(TmlElement item) {
		items.add(item);
		if (autoNotify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		autoNotify = true;
	}

}
