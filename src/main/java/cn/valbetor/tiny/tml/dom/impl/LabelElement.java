/*
 * DOM element for a Label widget; once the label is rendered, changes to the value and disable
 * attributes are passed on to it.
 */
package cn.valbetor.tiny.tml.dom.impl;

import android.text.TextUtils;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.ui.Label;

/**
 * TML's DOM Element for Label
 * 
 */
public class LabelElement extends TmlElement{
	
	public LabelElement(){
		super();
		if(cssProperties==null){
			cssProperties=new CSSProperties();
		}
	}
	@Override
	public void setAttribute(String name, String value)
	{
		super.setAttribute(name, value);
		if(super.renderable!=null){
			// New text can change the label's size, so a full layout is needed unless the CSS
			// fixes the width.
			if(name.equals("value")){
				((Label)renderable).setValue(value);
				//如果CSS中没有设置宽度，需要重新布局
				if(TextUtils.isEmpty(super.cssProperties.getWidth())){
					super.invalidate();
				}else{
					super.invalidateWithoutLayout();
				}
			}else if(name.toLowerCase().equals("disable")){
				((Label)renderable).setEnabledAsync(value.equals("false")?true:false);
			}
		}
	}
	
	
}
