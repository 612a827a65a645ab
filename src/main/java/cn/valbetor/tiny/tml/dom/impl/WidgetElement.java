/*
 * Element backed by a Widget view that exposes several operations to scripts by delegating to that
 * view. Parameters from child "param" nodes or from setParam are kept in a map and also pushed to
 * the view whenever it exists; most delegating calls do nothing while there is no view.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.ui.embed.Widget;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.HashMap;
import java.util.List;

public class WidgetElement extends TmlElement{
	/**
	 * Raw map of parameter name to value; it keeps values set before the view exists, and a
	 * repeated name overwrites the earlier value.
	 */
	public HashMap params = new HashMap();

	/**
	 * Reads child nodes named exactly "param", storing each name and value and forwarding them to
	 * the view if one exists.
	 */
	public void initParam() {

		List<Node> nodes = this.getChildNodes();
		for(Node n : nodes){
			if(n.getNodeName().equals("param")){
				params.put(n.getAttribute("name"), n.getAttribute("value"));

				if(this.getRenderable() != null)
					((Widget)this.getRenderable()).setParam(n.getAttribute("name"),n.getAttribute("value"));
			}
		}
	}

	/**
	 * Records the parameter even without a view, then forwards it when a view is present.
	 */
	public void setParam(String property,Object value) {
		params.put(property, value);

		if(this.getRenderable() != null)
			((Widget)this.getRenderable()).setParam(property,value);
	}

	@Override
	public void appendChild(Node newChild) {
		// Template children are attached through appendChildWithoutUI, every other child through
		// the normal appendChild.
		if(newChild instanceof TemplateElement){
			super.appendChildWithoutUI(newChild);
		}else
			super.appendChild(newChild);
	}
	
	@Override
	public void setAttribute(String name, String value){
		super.setAttribute(name, value);
		
		// A case-insensitive "currentpage" runs onpaged with the parsed number, then passes the
		// original string to the view's setPage.
		if(name.toLowerCase().equals("currentpage")){
			this.onpaged(Integer.parseInt(value));
			((Widget)this.renderable).setPage(value);
		}
	}

	public void setUnEnabledDay(V8Object obj){
		if(this.renderable != null){
			((Widget)this.renderable).setUnEnabledDay(obj);
		}
	}
	public void setEnabledDay(V8Object obj){
		if(this.renderable != null){
			((Widget)this.renderable).setEnabledDay(obj);
		}
	}
	public void removeDayInfo(String day){
		if(this.renderable != null){
			((Widget)this.renderable).removeDayInfo(day);
		}
	}
	public void setDayInfo(String day,V8Object obj){
		if(this.renderable != null){
			((Widget)this.renderable).setDayInfo(day,obj);
		}
	}
	public void openWindow(String url,Object o_title,Object o_content,Object o_action){
		if(this.renderable != null){
			((Widget)this.renderable).openWindow(url,o_title,o_content,o_action);
		}
	}

	public void addMarkers(V8Array a) {
		((Widget)this.getRenderable()).addMarkers(a);
	}

	public void clearMarkers() {
		((Widget)this.getRenderable()).clearMarkers();
	}

	public void search(Object type, V8Function... callBack){
		if(this.renderable != null){
			((Widget)this.renderable).search(type, callBack);
		}
	}

	public void routePlan(Object o_data, V8Function callBack){
		if(this.renderable != null){
			((Widget)this.renderable).routePlan(o_data, callBack);
		}
	}

	/**
	 * Returns null while there is no view.
	 */
	public V8Array getLatLngBounds(){
		if(this.renderable != null){
			return ((Widget)this.renderable).getLatLngBounds();
		}

		return null;
	}

	public void setData(V8Array a){
		if(this.renderable != null){
			((Widget)this.renderable).setData(a);
		}
	}

	public void endRefreshTop(){
		if(this.renderable != null){
			((Widget)this.renderable).endRefreshTop();
		}
	}

	public void appendData(V8Array a){
		if(this.renderable != null){
			((Widget)this.renderable).appendData(a);
		}
	}

	public void setMode(String mode){
		if(this.renderable != null){
			((Widget)this.renderable).setMode(mode);
		}
	}

	public void endRefreshBottom(){
		if(this.renderable != null){
			((Widget)this.renderable).endRefreshBottom();
		}
	}

	public void setCurrentPage(String page){
		if(this.renderable != null){
			((Widget)this.renderable).setCurrentPage(page);
		}
	}
}
