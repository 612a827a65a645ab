/*
 * Exposes a FrameDocument to V8 scripts: lookups return script objects whose methods call into an
 * Element wrapper of the found FrameElement. getDocumentElement and getElementById register those
 * methods on the shared Element.prototype and also register the global Element function.
 * getElementsByTagName instead gives each array item its own methods. A missing element gives
 * undefined, and a missing list gives an empty array.
 */
package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.dom2.FrameElement;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.List;

public class Document {
	private final V8 v8;
	private final FrameDocument tmlDocument;
	
	public Document(FrameDocument tmlDocument,V8 v8) {
		this.v8 = v8;
		this.tmlDocument = tmlDocument;
	}
	
	public void addEventListener(String event,V8Function callback) {
		// The listener goes on the document's html element; twin() gives it its own handle to the
		// function, separate from the argument handle.
		Element2 e = tmlDocument.getHtmlElement();
		((FrameElement)e).addEventHandler(event,callback.twin());
	}
	public Object getDocumentElement() {
		V8Value result = null;
		Element2 e = tmlDocument.getHtmlElement();
		if(null==e){
			result = V8.getUndefined();
		}else{
			// Registering "init" as the global Element first makes Element.prototype exist for the
			// script below.
			Element tmlElement = new Element((FrameElement)e,v8);	
			v8.registerJavaMethod(tmlElement, "init", "Element", new Class[]{V8Object.class,String[].class});
			V8Object element = new V8Object(v8);
			result = element;
			// Methods on the shared prototype are replaced on each call, so every object using
			// Element.prototype then calls into this element.
			V8Object elementPrototype = v8.executeObjectScript("Element.prototype");
			elementPrototype.registerJavaMethod(tmlElement, "setAttribute", "setAttribute", new Class[]{String.class,Object.class});
			elementPrototype.registerJavaMethod(tmlElement, "setStyle", "setStyle", new Class[]{String.class,String.class});
			elementPrototype.registerJavaMethod(tmlElement, "attributeForName", "attributeForName", new Class[]{String.class});
			elementPrototype.registerJavaMethod(tmlElement, "getSelectedIndex", "getSelectedIndex", new Class[]{});
			elementPrototype.registerJavaMethod(tmlElement, "setSelectedIndex", "setSelectedIndex", new Class[]{int.class});
			element.setPrototype(elementPrototype);
			// Only the local prototype handle is released; the returned object keeps its
			// prototype.
			elementPrototype.release();
			
			
			
		}
		return result;
	}
	public Object getElementById(String elementId) {
		V8Value result = null;
		Element2 e = tmlDocument.getElementById(elementId);
		if(null==e){
			result = V8.getUndefined();
		}else{
			Element tmlElement = new Element((FrameElement)e,v8);	
			v8.registerJavaMethod(tmlElement, "init", "Element", new Class[]{V8Object.class,String[].class});
			V8Object element = new V8Object(v8);
			result = element;
			V8Object elementPrototype = v8.executeObjectScript("Element.prototype");
			elementPrototype.registerJavaMethod(tmlElement, "setAttribute", "setAttribute", new Class[]{String.class,Object.class});
			elementPrototype.registerJavaMethod(tmlElement, "setStyle", "setStyle", new Class[]{String.class,String.class});
			elementPrototype.registerJavaMethod(tmlElement, "getSelectedIndex", "getSelectedIndex", new Class[]{});
			// This prototype gets selectIndex, addEventListener and push but not attributeForName
			// or setSelectedIndex, the reverse of getDocumentElement.
			elementPrototype.registerJavaMethod(tmlElement, "selectIndex", "selectIndex", new Class[]{Object.class});
			elementPrototype.registerJavaMethod(tmlElement, "addEventListener", "addEventListener", new Class[]{String.class,V8Function.class});
			elementPrototype.registerJavaMethod(tmlElement, "push", "push", new Class[]{V8Object.class});
			element.setPrototype(elementPrototype);
			elementPrototype.release();
		}
		return result;
	}
	public V8Array getElementsByTagName(String tagName) {
		V8Array result = null;
		List<Element2> es = tmlDocument.getElementsByTagName(tagName);
		if(null!=es){
			result = new V8Array(v8);
			for(Element2 e: es ){
				// Each item gets its own methods, so every item calls into its own element.
				V8Object element = Element.scriptObject((FrameElement)e,v8);
				result.push(element);
				// The array holds its own reference after push, so the local handle can be
				// released.
				element.release();
			}
		}else{
			result = new V8Array(v8);
		}
		return result;
	}
}
