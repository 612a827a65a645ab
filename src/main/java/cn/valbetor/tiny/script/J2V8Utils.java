/*
 * Builds the script-side wrapper for a TmlElement inside a J2V8 runtime and binds its Java methods
 * as script functions. getJSElementId picks the identifier: the element's own id attribute, or
 * else a random UUID. getJSElement stores that identifier on a new Element wrapper under
 * "tiny_js_uuid" and registers the wrapper's init method as the global function Element. It then
 * reads Element.prototype, has register attach each listed Java method to that prototype bound to
 * this wrapper, and sets it as the wrapper's prototype.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.UUID;

/**
 * Static helpers only; all state lives in the V8 runtime and the wrappers it creates.
 */
public class J2V8Utils {

    /**
     * Attaches each listed method of jsElement to the given V8 object under the same name, so a
     * script call such as el.setStyle(k, v) reaches jsElement.setStyle. J2V8 looks each method up
     * by name and by the exact parameter-type array given here, so every type list must match the
     * Java signature exactly or that registration throws and the rest are skipped.
     */
    public static void register(V8Object element, Element jsElement) {
        // Object.class slots take whatever J2V8 converts the script argument to (string, number,
        // boolean or V8 handle), leaving the Java method to sort out the type.
        element.registerJavaMethod(jsElement, "setAttribute", "setAttribute", new Class<?>[]{String.class, Object.class});
        element.registerJavaMethod(jsElement, "removeChild", "removeChild", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "removeChildren", "removeChildren", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "setStyle", "setStyle", new Class<?>[]{String.class, Object.class});
        element.registerJavaMethod(jsElement, "getStyle", "getStyle", new Class<?>[]{String.class});
        element.registerJavaMethod(jsElement, "attributeForName", "attributeForName", new Class<?>[]{String.class});
        element.registerJavaMethod(jsElement, "insertInnerTML", "insertInnerTML", new Class<?>[]{String.class, String.class});
        element.registerJavaMethod(jsElement, "insertInnerTMLByIndex", "insertInnerTMLByIndex", new Class<?>[]{Object.class, String.class});
        element.registerJavaMethod(jsElement, "getWidth", "getWidth", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "getHeight", "getHeight", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "focus", "focus", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "scrollTop", "scrollTop", new Class<?>[]{int.class, boolean.class});
        element.registerJavaMethod(jsElement, "play", "play", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "pause", "pause", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "blur", "blur", new Class<?>[]{});
        // V8Function slots hand the script callback itself to Java, so it can be kept and called
        // later.
        element.registerJavaMethod(jsElement, "addEventListener", "addEventListener", new Class<?>[]{String.class, V8Function.class});
        element.registerJavaMethod(jsElement, "addAnimation", "addAnimation", new Class<?>[]{String.class, Object.class, Object.class, Object.class, Object[].class});
        //动画
        element.registerJavaMethod(jsElement, "startAnimations", "startAnimations", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "startAnimationsCallback", "startAnimationsCallback", new Class<?>[]{V8Function.class});
        element.registerJavaMethod(jsElement, "stopAnimations", "stopAnimations", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "scrollToElement", "scrollToElement", new Class<?>[]{String.class});
        element.registerJavaMethod(jsElement, "setData", "setData", new Class<?>[]{Object[].class});
        element.registerJavaMethod(jsElement, "postUrl", "postUrl", new Class<?>[]{Object.class, Object.class});
        element.registerJavaMethod(jsElement, "appendData", "appendData", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "insertData", "insertData", new Class<?>[]{Object.class, Object.class});
        element.registerJavaMethod(jsElement, "deleteByIndex", "deleteByIndex", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "endRefreshTop", "endRefreshTop", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "endRefreshBottom", "endRefreshBottom", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "startRefreshTop", "startRefreshTop", new Class<?>[]{});
        // V8Object and V8Array slots receive the script value as a J2V8 handle rather than a
        // converted Java value.
        element.registerJavaMethod(jsElement, "setRefreshTop", "setRefreshTop", new Class<?>[]{V8Object.class});
        element.registerJavaMethod(jsElement, "setRefreshBottom", "setRefreshBottom", new Class<?>[]{V8Object.class});
        element.registerJavaMethod(jsElement, "setRightBtn", "setRightBtn", new Class<?>[]{V8Array.class});
        element.registerJavaMethod(jsElement, "getData", "getData", new Class<?>[]{Object[].class});
        //WebView
        element.registerJavaMethod(jsElement, "setParam", "setParam", new Class<?>[]{String.class, Object.class});
        element.registerJavaMethod(jsElement, "executeScript", "executeScript", new Class<?>[]{String.class});
        //旧DataPicker
        element.registerJavaMethod(jsElement, "setEnabledDay", "setEnabledDay", new Class<?>[]{V8Object.class});
        element.registerJavaMethod(jsElement, "setUnEnabledDay", "setUnEnabledDay", new Class<?>[]{V8Object.class});
        //新DataPicker
        element.registerJavaMethod(jsElement, "setDayInfo", "setDayInfo", new Class<?>[]{String.class, V8Object.class});
        element.registerJavaMethod(jsElement, "removeDayInfo", "removeDayInfo", new Class<?>[]{String.class});
        //MapView
        element.registerJavaMethod(jsElement, "addMarkers", "addMarkers", new Class<?>[]{V8Array.class});
        element.registerJavaMethod(jsElement, "clearMarkers", "clearMarkers", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "setCurrentPage", "setCurrentPage", new Class<?>[]{Object.class, Object.class});
        element.registerJavaMethod(jsElement, "search", "search", new Class<?>[]{Object.class, V8Function[].class});
        element.registerJavaMethod(jsElement, "routePlan", "routePlan", new Class<?>[]{Object.class, V8Function.class});
        element.registerJavaMethod(jsElement, "getBounds", "getBounds", new Class<?>[]{});
        //TextField
        element.registerJavaMethod(jsElement, "setSelection", "setSelection", new Class<?>[]{int.class, int.class});
        //ListController
        element.registerJavaMethod(jsElement, "scrollToY", "scrollToY", new Class<?>[]{Object.class, Object.class});
        element.registerJavaMethod(jsElement, "getX", "getX", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "getY", "getY", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "getXonScreen", "getXonScreen", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "getYonScreen", "getYonScreen", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "appendChild", "appendChild", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "getElementsByTagName", "getElementsByTagName", new Class<?>[]{String.class});
        element.registerJavaMethod(jsElement, "insertBefore", "insertBefore", new Class<?>[]{V8Object.class, V8Object[].class});
        element.registerJavaMethod(jsElement, "childNodes", "childNodes", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "innerTML", "innerTML", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "tagName", "tagName", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "toTML", "toTML", new Class<?>[]{});

        element.registerJavaMethod(jsElement, "parentNode", "parentNode", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "firstChild", "firstChild", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "lastChild", "lastChild", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "scrollTo", "scrollTo", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "nodeName", "nodeName", new Class<?>[]{});
        element.registerJavaMethod(jsElement, "saveImage", "saveImage", new Class<?>[]{V8Object.class, V8Function.class});
        element.registerJavaMethod(jsElement, "offsetX", "offsetX", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "offsetY", "offsetY", new Class<?>[]{Object.class});
        //setX and setY
        element.registerJavaMethod(jsElement, "setX", "setX", new Class<?>[]{Object.class});
        element.registerJavaMethod(jsElement, "setY", "setY", new Class<?>[]{Object.class});
        //setOverScroll
        element.registerJavaMethod(jsElement, "setOverScroll", "setOverScroll", new Class<?>[]{Object.class});
        //additional function
        element.registerJavaMethod(jsElement, "goBack", "goBack", new Class<?>[]{});

    }

    /**
     * Gives the same identifier that markup uses when the element has an id, so <x id="a"> yields
     * "a"; without an id, each call yields a different random UUID.
     */
    public static String getJSElementId(TmlElement el) {
        String tiny_js_uuid;
        if (el.hasAttribute("id")) {//有id用id
            tiny_js_uuid = el.getAttribute("id");
        } else {//无id用uuid
            // A fresh UUID is drawn on every call, so a caller needing a stable id for an element
            // without one must keep the first result.
            tiny_js_uuid = UUID.randomUUID().toString();
        }
        return tiny_js_uuid;
    }

    public static Element getJSElement(V8 v8, TmlElement el, String tiny_js_uuid) {
        Element jsElement = new Element(el, v8);
        // Exposes the identifier to script as the wrapper's tiny_js_uuid property.
        jsElement.add("tiny_js_uuid", tiny_js_uuid);
        // Defines the global script function Element, which calls jsElement.init with an object
        // and a string array; this must run before the next line, which reads that function's
        // prototype.
        v8.registerJavaMethod(jsElement, "init", "Element", new Class<?>[]{V8Object.class, String[].class});
        // Evaluates script to get a Java handle to Element's prototype, the object register then
        // fills with methods.
        V8Object element = v8.executeObjectScript("Element.prototype");
        register(element, jsElement);
        // With this prototype set, the registered functions are found on the wrapper through
        // normal script lookup.
        jsElement.setPrototype(element);
        // Releases only the Java handle from executeObjectScript; the prototype stays reachable in
        // script through Element and the wrapper.
        element.release();
        return jsElement;
    }
}
