/*
 * Pager element that defaults to full width and turns a "currentpage" attribute into an onpaged
 * call and a page change on its Pager view.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.ui.Pager;

public class PagerElement extends TmlElement {
	public PagerElement(){
		if(this.cssProperties == null){
			this.cssProperties = new CSSProperties();
			this.cssProperties.setPropertyValue("width","100%");
		}
	}
	
	@Override
	public void setAttribute(String key, String val){
		super.setAttribute(key, val);
		
		// The key match ignores case; a non-numeric value throws from parseInt after super has
		// already stored the attribute.
		if(key.toLowerCase().equals("currentpage")){
			this.onpaged(Integer.parseInt(val));
			((TmlDocument)this.ownerDocument).getContext();
    		if(this.renderable != null)
    			((Pager)this.renderable).setPage(Integer.valueOf(val));
		}
	}
}
