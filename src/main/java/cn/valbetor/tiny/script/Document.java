/*
 * Exposes a TmlDocument to JavaScript in a J2V8 runtime: lookup and creation calls return JS
 * wrappers built by J2V8Utils. Each wrapped element is first stored in the document's JS-element
 * cache under the id J2V8Utils derives, so getElementById can find it there before searching the
 * DOM. Text nodes are plain V8 objects that carry only their text. The root element is wrapped
 * separately, with methods registered on the shared Element prototype.
 */
package cn.valbetor.tiny.script;

import android.support.annotation.NonNull;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.List;

/**
 * tml格式的Document
 */
public class Document{

	private static final String TAG = "scriptV8Document";
	private V8 v8;
	private TmlDocument tmlDocument;
	public static final String TEXT_STRING = "tiny_js_text";
	public static final String UUID_STRING = "tiny_js_uuid";
	
	public Document(TmlDocument tmlDocument, V8 v8) {
		this.v8 = v8;
		this.tmlDocument = tmlDocument;
	}
	
	public void addEventListener(String eventName, V8Function callback) {
		TmlElement documentElement = (TmlElement) tmlDocument.getDocumentElement();
		documentElement.bindEventCall(eventName, callback);
	}
	
	/**
	 * Registers init as the global JS function Element, and registers setAttribute, setStyle and
	 * attributeForName on Element.prototype bound to this root wrapper; each call re-registers
	 * them, so they act on the element from the latest call. The returned object inherits them
	 * through its prototype link, which lets the local prototype handle be released; with no root,
	 * the result is undefined.
	 */
	public Object getDocumentElement() {
		TmlElement documentElement = (TmlElement) tmlDocument.getDocumentElement();
		if (documentElement == null) {
			return V8.getUndefined();
		} else {
			Element element = new Element(documentElement, v8);
			v8.registerJavaMethod(element, "init", "Element",
					new Class<?>[] { V8Object.class, String[].class });
			V8Object o = new V8Object(v8);
			V8Object prototype = v8.executeObjectScript("Element.prototype");
			prototype.registerJavaMethod(element, "setAttribute", "setAttribute",
					new Class<?>[] { String.class, Object.class });
			prototype.registerJavaMethod(element, "setStyle", "setStyle",
					new Class<?>[] { String.class, Object.class });
			prototype.registerJavaMethod(element, "attributeForName", "attributeForName",
					new Class<?>[] { String.class });
			o.setPrototype(prototype);
			prototype.release();
			return o;
		}
	}

	/**
	 * Checks the JS-element cache first, then the DOM; a missing element or any exception,
	 * including one from a null id, gives null.
	 */
	public Object getElementById(Object elementId) {
	    Element element = null;
	    try {
	        String id = elementId.toString();
	        TinyLog.d(TAG, "getElementById" + " " + id);
	        TmlElement tmlElement = tmlDocument.getJSElement(id);
	        if (tmlElement == null) {
	            tmlElement = (TmlElement) tmlDocument.getElementById(id);
	        }
	        if (tmlElement != null) {
	            element = getJSElement(tmlElement);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return element;
	}

	public Object createElement(String tagName) {
	    Element element;
	    // Node type and name are set explicitly on the new element before it is wrapped and
	    // cached.
	    TmlElement createElement = (TmlElement) tmlDocument.createElement(tagName);
	    createElement.setNodeType(Node.ELEMENT_NODE);
	    createElement.setNodeName(tagName);
	    element = getJSElement(createElement);
	    return element;
	}

	/**
	 * 只存储了文本数据,并未创建TextElement
	 */
	public Object createTextNode(Object text) {
		// The text is stored under TEXT_STRING via toString, so a number 5 becomes "5"; a null
		// text throws.
		V8Object textNode = new V8Object(v8);
		textNode.add(TEXT_STRING, text.toString());
		return textNode;
	}

	/**
	 * 以V8Array形式返回匹配的元素
	 */
	public V8Array getElementsByTagName(String elementName) {
	    // Always returns an array, empty when the document yields no list, and each match is
	    // cached as it is wrapped.
	    V8Array nodelist;
	    List<TmlElement> elements = tmlDocument.getElementsByTagName(elementName);
	    if (elements != null) {
	        nodelist = new V8Array(v8);
	        for (TmlElement tmlElement: elements) {
	            nodelist.push(getJSElement(tmlElement));
	        }
	    } else {
	        nodelist = new V8Array(v8);
	    }
	    return nodelist;
	}
	
	private void addJSElement2Cache(String jsElementId, TmlElement tmlElement) {
		// A null document or element skips caching without error.
		if (tmlDocument != null && tmlElement != null) {
			tmlDocument.addJSElement(jsElementId, tmlElement);
		}
	}

	private Element getJSElement(@NonNull TmlElement tmlElement) {
		// Caches before wrapping, so the id carried by the wrapper resolves later through
		// getElementById.
		String jsElementId = J2V8Utils.getJSElementId(tmlElement);
		addJSElement2Cache(jsElementId,tmlElement);
		return J2V8Utils.getJSElement(v8,tmlElement,jsElementId);
	}
	
}
