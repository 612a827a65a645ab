/*
 * DOM element backed by a DataList widget: it defaults to full width, keeps template and section
 * children out of the UI, and passes item removal and checking on to the widget.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.css.render.CSSProperties;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.ui.DataList;

/**
 * TML's DOM Element for DataList
 * 
 */
public class DataListElement extends TmlElement{
	
	public DataListElement(){
		super();
		if(cssProperties==null){
			cssProperties=new CSSProperties();
			cssProperties.setPropertyValue("width", "100%");
		}
	}
	
	@Override
	public void appendChild(Node newChild){
		if(newChild instanceof TemplateElement){
			super.appendChildWithoutUI(newChild);
		}else if(newChild instanceof SectionElement){
			super.appendChildWithoutUI(newChild);
		}else{
			super.appendChild(newChild);
		}
	}
	@Override
	public void removeChild(final String id){
		//无ui元素暂时不做移除
		if(super.renderable!=null){
			// The widget is changed through the context handler's post, so the removal runs on
			// that handler's thread.
			getContext().getHandler().post(new Runnable(){

				@Override
				public void run() {
					((DataList)renderable).removeItem(id);
				}});
		}
	}
	/**
	 * Casts renderable, so the element must already be rendered.
	 */
	public void setItemChecked(int pos,boolean value){
		((DataList)super.renderable).selectPage(pos, value);
	}
}
