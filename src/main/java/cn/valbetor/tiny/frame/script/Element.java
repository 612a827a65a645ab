/*
 * Backs script element objects: its public methods are registered as V8 functions by Document and
 * scriptObject and forward to one FrameElement. They cover attributes, styles, selection, events,
 * size and navigator pushes. selectedIndex is kept only in this wrapper, so separate wrappers of
 * the same element each hold their own. push posts its work to the frame context's handler and
 * releases the options handle there.
 */
package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.frame.css.Declaration2;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom2.AttributeElement;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.frame.dom2.NavigatorItemElement;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.List;

/**
 * Wraps a FrameElement for script; its methods are registered on script objects, and createTwin
 * returns null.
 */
public class Element extends V8Value {
	public static final String TAG = "jsElement";
	private final V8 v8;
	private int selectedIndex;
	private final FrameElement tmlElement;
	
	public Element(FrameElement tmlElement,V8 v8) {
		this.v8 = v8;
		this.tmlElement = tmlElement;
	}
	/**
	 * Registered as the script constructor Element by Document; it does nothing.
	 */
	public void init(V8Object params,String... path){
		
	}
    /**
     * X and Y report the element's scroll offsets.
     */
    public int getX(){
    	return tmlElement.getScrollX();
    }
    public int getY(){
    	return tmlElement.getScrollY();
    }
    public int getWidth(){
    	return tmlElement.getWidth();
    }
    public int getHeight(){
    	return tmlElement.getHeight();
    }

	public V8Array getElementsByTagName(String tagName) {
		TinyLog.i("element", "array:" + tagName);
		List<Element2> es = tmlElement.getElementsByTagName(tagName);
		V8Array result = new V8Array(v8);
		if(null!=es){
			for(Element2 e: es ){
				V8Object element = scriptObject((FrameElement)e,v8);
				result.push(element);
				element.release();
			}
			TinyLog.i("element", "array:" + result.length());
		}
		return result;
	}

	/**
	 * A script object for one item of a getElementsByTagName array, with its own methods bound
	 * to the given element.
	 */
	static V8Object scriptObject(FrameElement frameElement, V8 v8) {
		Element tmlElement = new Element(frameElement,v8);
		V8Object element = new V8Object(v8);
		element.registerJavaMethod(tmlElement, "setAttribute", "setAttribute", new Class[]{String.class,Object.class});
		element.registerJavaMethod(tmlElement, "setStyle", "setStyle", new Class[]{String.class,String.class});
		element.registerJavaMethod(tmlElement, "getSelectedIndex", "getSelectedIndex", new Class[]{});
		element.registerJavaMethod(tmlElement, "selectIndex", "selectIndex", new Class[]{Object.class});
		element.registerJavaMethod(tmlElement, "addEventListener", "addEventListener", new Class[]{String.class,V8Function.class});
		element.registerJavaMethod(tmlElement, "push", "push", new Class[]{V8Object.class});
		return element;
	}
   
	public void setAttribute(String name,Object value) {
		// "class" goes through resetAttribute and every other name through setAttribute; the value
		// is passed as its toString text.
		if(name.equals("class")){
			tmlElement.resetAttribute(name, value.toString());
		}else{
			tmlElement.setAttribute(name, value.toString());
		}
	}
	public void setStyle(String property,String value) {
		
		// Each call adds a declaration holding just this one value, and the view is invalidated at
		// the end.
		Declaration2 declaration=new Declaration2(null);
		declaration.setProperty(property);
		
		declaration.addValue(value);
		tmlElement.addStyle(declaration);
		
		if(property.equals("visibility")){
			tmlElement.updateVisibility();
		}
		
		// For these two properties the stored image field is cleared before invalidateView.
		if(property.equals("background-image") && !(this.tmlElement instanceof AttributeElement)){
			tmlElement.backgroundImage=null;
		}
		if(property.equals("background9-image")){
			tmlElement.foregroundImage=null;
		}
		
		TinyLog.i(TAG, "setStyle:" + property+" "+value+" "+this.tmlElement);
		tmlElement.invalidateView();
		
	}
	
	@Override
	protected V8Value createTwin() {
		
		return null;
	}
	public void addEventListener(String event,V8Function callback) {
		tmlElement.addEventHandler(event, callback.twin());
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Object attributeForName(String name) {
		return tmlElement.getAttribute(name);
	}

	public void setSelectedIndex(int index) {
		selectIndex(index);
	}
	public void selectIndex(Object index) {		
		// The argument's text must be a plain integer: 2 parses, while "2.0" from a double makes
		// parseInt throw.
		selectedIndex = Integer.parseInt(index.toString());
		if(this.tmlElement instanceof NavigatorItemElement){
			NavigatorItemElement ne=(NavigatorItemElement) this.tmlElement;
			// The child at selectedIndex is cast to AttributeElement and notified only when
			// tryNavigate accepts the index.
			if(ne.tryNavigate(selectedIndex)){
				((AttributeElement)this.tmlElement.getChildren().get(selectedIndex)).notifySelect(selectedIndex);
			}
		}
	}
	
	public void push(V8Object newOne){
		// twin() keeps a handle valid for the posted task, which releases it after the push.
		final V8Object optObject = newOne.twin();
		// The navigator index is read now, on the calling thread, not when the task runs.
		final int seletedIndex=tmlElement.getFrameContext().getNavigator().seletedIndex;
		TinyLog.i(TAG, "tiny navigator push...,navigatorIndex:"+seletedIndex);
		tmlElement.getFrameContext().getHandler().post(new Runnable(){
			@Override
			public void run() {
				if(tmlElement!=null&&tmlElement.getFrameContext()!=null&&tmlElement.getFrameContext().getNavigator()!=null){
					tmlElement.getFrameContext().getNavigator().push(optObject,seletedIndex);
				}
				if(optObject!=null && !optObject.isReleased()){
					optObject.release();
				}
			}
		});
	}
	
}
