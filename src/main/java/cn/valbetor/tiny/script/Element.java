/*
 * Exposes one TML DOM element to scripts running in a V8 runtime. Script calls land on public
 * methods here, which forward to the wrapped TmlElement, often acting only when the element is a
 * given subtype (data list, widget, HTML view, image, input and others). Elements handed to script
 * go through getJSElement, which registers them in the owning TmlDocument's cache under an id.
 * Script objects passed back in are resolved through their "tiny_js_uuid" property against that
 * same cache. Tree changes update the DOM right away and re-apply the stylesheet, while view
 * attach and detach work is posted to the renderable's Handler. Callbacks and options kept past a
 * call are twinned first.
 */
package cn.valbetor.tiny.script;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.Declaration;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.dom.impl.TemplateElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.tml.dom.impl.PagingElement;
import cn.valbetor.tiny.tml.dom.impl.PasswordElement;
import cn.valbetor.tiny.tml.dom.impl.PlainElement;
import cn.valbetor.tiny.tml.dom.impl.LayoutContainerElement;
import cn.valbetor.tiny.tml.dom.impl.DivElement;
import cn.valbetor.tiny.tml.dom.impl.EmbedElement;
import cn.valbetor.tiny.tml.dom.impl.HtmlViewElement;
import cn.valbetor.tiny.tml.dom.impl.ImageElement;
import cn.valbetor.tiny.tml.dom.impl.InputElement;
import cn.valbetor.tiny.tml.dom.impl.DataListElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.DataList;
import cn.valbetor.tiny.ui.HtmlView;
import cn.valbetor.tiny.ui.Label;
import cn.valbetor.tiny.ui.RcText;
import cn.valbetor.tiny.ui.VSBox;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built on the given runtime via super(v8), so an instance can itself be handed to script as an
 * object.
 */
public class Element extends com.eclipsesource.v8.V8Object {

	public static final String TAG = "jsElement";

	/**
	 * Runtime used to build arrays returned to script and to invoke saved callbacks.
	 */
	private V8 v8;
	/**
	 * The DOM element every method forwards to.
	 */
	private TmlElement tmlElement;
	private List<V8Function> eventListener;

	public Element(TmlElement tmlElement, V8 v8) {
		super(v8);

		this.v8 = v8;
		this.tmlElement = tmlElement;

	}

	public void init(com.eclipsesource.v8.V8Object Worker, String... path) {
	}

	/**
	 * The value must be non-null, because it is always stringified. "class" goes to setClass
	 * together with the name, and every other name is stored as a plain string attribute.
	 */
	public void setAttribute(String name, Object value) {
		if (name.equals("class")) {
			tmlElement.setClass(name, value.toString());
		} else {
			tmlElement.setAttribute(name, value.toString());

			// When the config flag is on and a view exists, "value" and "focused" are also pushed
			// into an AccessibilityNodeInfo obtained for that view.
			if (TinyConfig.Support_Appium) {
				Box renderable = tmlElement.getRenderable();
				if (renderable != null) {
					if (name.equals("value")) {
						AccessibilityNodeInfo nodeInfo =
								AccessibilityNodeInfo.obtain(renderable);
						nodeInfo.setText(value.toString());
					} else if (name.equals("focused")) {
						AccessibilityNodeInfo nodeInfo =
								AccessibilityNodeInfo.obtain(renderable);
						// Only the exact string "true" sets focused, so "True" or "1" counts as
						// false.
						nodeInfo.setFocused(value.toString().equals("true"));
					}
				}
			}
		}
	}

	/**
	 * Acts only on data list elements, passing the index and flag to setItemChecked. Any other
	 * element type ignores the call.
	 */
	public void scrollTop(int index, boolean scrollTop) {
		if (tmlElement instanceof DataListElement) {
			((DataListElement) tmlElement).setItemChecked(index, scrollTop);
		}
	}

	/**
	 * Both arguments arrive from script as objects and are stringified. Boolean.valueOf treats
	 * anything but a case-insensitive "true" as false. Paging and widget checks are independent,
	 * not else-if.
	 */
	public void setCurrentPage(Object index, Object animated) {
		if (tmlElement instanceof PagingElement) {
			((PagingElement) tmlElement).setCurrentPageAnimated(index.toString(), Boolean
					.valueOf(animated.toString()));
		}
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setCurrentPage(index.toString());
		}
	}

	public void focus() {
		tmlElement.focus();
	}

	public void blur() {
		tmlElement.blur();
	}

	public void play() {
		tmlElement.play();
	}

	public void pause() {
		tmlElement.pause();
	}

	public void submit() {

	}

	/**
	 * Only input elements support selection. For others the call is a no-op.
	 */
	public void setSelection(int startIndex, int length) {
		if (tmlElement instanceof InputElement) {
			((InputElement) tmlElement).setSelection(startIndex, length);
		}
	}

	/**
	 * 被js引擎回调获取某节点对象的属性
	 * @param name 属性名称
	 * @return Object
	 */
	public Object attributeForName(String name) {
		// Alias kept for script code that calls attributeForName.
		return getAttribute(name);
	}
	/**
	 * 被js引擎回调获取某节点对象的属性
	 * @param name 属性名称
	 * @return Object
	 */
	public Object getAttribute(String name) {
		// For "value", password elements answer through getValue2 rather than the stored
		// attribute. Others map a null or empty attribute to "", so script never gets null for
		// "value". Any other name can still return null.
		if (name.equals("value")) {
			if (tmlElement instanceof PasswordElement) {
				return ((PasswordElement) tmlElement).getValue2();
			} else {
				if (tmlElement.getAttribute(name)==null||tmlElement.getAttribute(name).equals("")) {
					return "";
				}
			}
		}

		return tmlElement.getAttribute(name);
	}

	/**
	 * 被js引擎回调，移除child节点对象
	 * @param item child节点
	 */
	public void removeChild(Object item) {
		// Script element objects are identified by their "tiny_js_uuid" property and looked up in
		// the document cache. Any other argument is stringified and removed through
		// removeChild(String).
		if (item instanceof com.eclipsesource.v8.V8Object) {
			String uuid = ((com.eclipsesource.v8.V8Object) item).getString("tiny_js_uuid");
			final TmlElement child = getChildElement(uuid);
			if (child != null) {
				// The node leaves the DOM immediately, but the view removal runs later on the
				// renderable's handler. Without a renderable or handler, only the DOM side
				// happens.
				tmlElement.removeChildByNode(child);
				handleRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							tmlElement.removeChild(child);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} else {
			tmlElement.removeChild(item.toString());
		}
	}

	public void removeChildren() {
		tmlElement.removeChildren();
	}

	public void addEventListener(String eventName, final V8Function callback) {
		TinyLog.i(TAG, "addEventListener:" + tmlElement + " " + eventName + " " + callback);
		// twin() gives the element its own handle to the same JS function, independent of the
		// argument handle, so the listener can be called after this call returns.
		tmlElement.bindEventCall(eventName, callback.twin());
	}


	/**
	 * @param from 可以为空字符串
	 */
	public void addAnimation(String property, Object from, Object to,
							 Object duration, Object... extrasParams) {
		// Optional extras are positional: [0] repeat count, [1] interpolator function name, [2]
		// interpolator type, [3] delay. For example ("2","ease","1","300") yields repeat 2,
		// function "ease", type 1, delay 300. An unparsable integer keeps its default of 0 and
		// only prints a stack trace.
		int repeatCount = 0;
		int repeatMode = 0;
		int interpolatorType = 0;
		String interpolatorFunc = "";
		int delay = 0;
		if (extrasParams != null) {
			if (extrasParams.length >= 1) {
				try {
					repeatCount = Integer.parseInt(extrasParams[0].toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (extrasParams.length >= 2) {
				try {
					interpolatorFunc = extrasParams[1].toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (extrasParams.length >= 3) {
				try {
					interpolatorType = Integer.parseInt(extrasParams[2].toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (extrasParams.length >= 4) {
				try {
					delay = Integer.parseInt(extrasParams[3].toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		// An empty from string passes a null start value. The to and duration arguments must be
		// numeric, or NumberFormatException reaches the caller. Duration is parsed as a float and
		// truncated, so "250.7" becomes 250.
		if (TextUtils.isEmpty(from.toString())) {
			tmlElement.addAnimation(property, null, Float.parseFloat(to.toString()),
					(int) Float.parseFloat(duration.toString()), repeatCount, interpolatorFunc, interpolatorType,delay);
		} else {
			tmlElement.addAnimation(property, Float.parseFloat(from.toString()),
					Float.parseFloat(to.toString()), (int) Float.parseFloat(duration.toString()),
					repeatCount, interpolatorFunc, interpolatorType,delay);
		}

	}

	/**
	 * Same as the eight-argument overload with the delay fixed at 0.
	 */
	public void addAnimation(String property, float from, float to, int duration, int repeatCount,
							 String interpolatorName, int interpolatorType) {
		tmlElement.addAnimation(property, from, to, duration, repeatCount, interpolatorName,
				interpolatorType, 0);
	}

	public void addAnimation(String property, float from, float to, int duration, int repeatCount,
							 String interpolatorName, int interpolatorType,int delay) {
		tmlElement.addAnimation(property, from, to, duration, repeatCount, interpolatorName,
				interpolatorType,delay);
	}

	public void startAnimations() {
		tmlElement.startAnimations();
	}

	public void startAnimationsCallback(V8Function callback) {
		tmlElement.startAnimationsCallback(callback.twin());
	}

	public void stopAnimations() {
		tmlElement.stopAnimations();
	}

	/**
	 * 通过js设置某个节点对象的style
	 * @param name 样式名
	 * @param value 样式值
	 */
	public void setStyle(String name, Object value) {
		// Each call adds one single-valued inline declaration. Side effects below then depend on
		// the property name.
		Declaration declaration = new Declaration(null);
		declaration.setPropertyName(name);
		declaration.addValue(value.toString());

		tmlElement.addInlineStyle(declaration);
		// Visibility has its own recomputation step in addition to the invalidate below.
		if (name.equals("visibility")) {
			tmlElement.resetVisibility();
		}
		if (name.equals("background-image")) {
		}
		if (name.equals("background9-image")) {
			// A new background9-image value clears the element's background9 field.
			tmlElement.background9 = null;
		}

		// For input elements, a "font-fit" value is also inserted as text.
		if (name.equals("font-fit")) {
			if (tmlElement instanceof InputElement) {
				((InputElement) tmlElement).insertText(value.toString());
			}
		}

		TinyLog.i(TAG, "setStyle:" + name + " styleValue:" + value + " tmlElement:"
				+ tmlElement);
		// These three properties repaint without a layout pass. Most other names trigger a full
		// invalidate.
		if ("transform".equals(name) || "opacity".equals(name)
				|| name.equals("background-color")) {
			tmlElement.invalidateWithoutLayout();
		} else if ("xx".equals(name)) {
			tmlElement.getRenderable().layout(0, 0, 1080, 1900);
		} else {
			tmlElement.invalidate();
		}
	}

	public Object getStyle(String name) {
		return tmlElement.getStyle(name);
	}

	public void insertInnerTML(String type, String TML) {
		TinyLog.i(TAG, "insertInnerTML:" + type + " " + TML.trim());
		// Only "up" (index 0) and "down" (index -1) are handled. Any other type inserts nothing.
		if (type.equals("up")) {
			tmlElement.insertTML(TML, 0);
		}
		if (type.equals("down")) {
			tmlElement.insertTML(TML, -1);
		}
	}

	public void insertInnerTMLByIndex(Object index, String TML) {
		TinyLog.i(TAG, "insertInnerTMLByIndex:" + index + " " + TML.trim());
		// Parsed with Integer.parseInt, so a script number that stringifies as "2.0" throws
		// NumberFormatException.
		int i = Integer.parseInt(index.toString());
		tmlElement.insertTML(TML, i);
	}

	/**
	 * Each match is wrapped through getJSElement, which also caches it for later uuid lookups. A
	 * null result gives an empty array.
	 */
	public V8Array getElementsByTagName(String name) {
		TinyLog.i("element", "array:" + name);
		List elementsByTagName = tmlElement.getElementsByTagName(name);
		V8Array array = new V8Array(v8);
		if (elementsByTagName != null) {
			for (TmlElement item : (List<TmlElement>) elementsByTagName) {
				array.push(getJSElement(item));
			}
		}
		return array;
	}

	/**
	 * Only element children are returned, so text nodes are skipped.
	 */
	public V8Array childNodes() {
		List<Node> elementChildren = tmlElement.getChildNodes();
		V8Array array = new V8Array(v8);
		if (elementChildren != null) {
			for (Node item : elementChildren) {
				if (item instanceof TmlElement) {
					array.push(getJSElement((TmlElement) item));
				}
			}
			TinyLog.i("element", "array:" + array.length());
		}
		return array;
	}

	/**
	 * Text nodes contribute their original data and elements their TML serialization, joined with
	 * no separator.
	 */
	public String innerTML() {
		StringBuffer sb = new StringBuffer();
		for (Node node : tmlElement.getChildNodes()) {
			if (node instanceof TextNode) {
				sb.append(((TextNode) node).getDataOriginal());
			} else {
				sb.append(node.toTMLString());
			}
		}
		return sb.toString();
	}

	public String toTML() {
		return tmlElement.toTMLString();
	}

	public String tagName() {
		return tmlElement.getTagName();
	}

	public Object parentNode() {
		return getJSElement((TmlElement) tmlElement.getParentNode());
	}

	/**
	 * Returns null when the first child is a text node or absent. lastChild follows the same rule.
	 */
	public Object firstChild() {
		Object first = tmlElement.getFirstChild();
		return first instanceof TmlElement ? getJSElement((TmlElement) first) : null;
	}

	public Object lastChild() {
		Object last = tmlElement.getLastChild();
		return last instanceof TmlElement ? getJSElement((TmlElement) last) : null;
	}

	/**
	 * Embed and widget elements both accept parameters. Other types ignore the call.
	 */
	public void setParam(String key, Object value) {

		if (tmlElement instanceof EmbedElement) {
			((EmbedElement) tmlElement).setParamValue(key, value);
		}
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setParam(key, value);
		}
	}

	public void postUrl(Object url, Object byte64) {
		if (tmlElement instanceof HtmlViewElement) {
			if (((HtmlViewElement) tmlElement).getRenderable() != null) {
			}
		}
	}

	/**
	 * Only HTML views receive every argument. Data lists, widgets and images use only datas[0], as
	 * an array for the first two and as a base64 string for images, so at least one argument must
	 * be given for those.
	 */
	public void setData(Object... datas) {
		if (tmlElement instanceof HtmlViewElement) {
			((HtmlViewElement) tmlElement).loadData(datas);
		}

		if (tmlElement instanceof DataListElement) {
			Box r = tmlElement.getRenderable();
			// The data list's renderable must actually be a DataList. Otherwise nothing happens.
			if (r instanceof DataList) {
				((DataList) r).setData((com.eclipsesource.v8.V8Array) datas[0]);
			}
		}

		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setData((com.eclipsesource.v8.V8Array) datas[0]);
		}

		if (tmlElement instanceof ImageElement) {
			((ImageElement) tmlElement).loadBase64(datas[0].toString());
		}
	}

	/**
	 * Runs only when the HTML view has a renderable, which is cast to HtmlView.
	 */
	public void executeScript(String script) {
		if (tmlElement instanceof HtmlViewElement) {
			Box r = tmlElement.getRenderable();
			if (r != null) {
				((HtmlView) r).evaluateJavascript(script);
			}
		}
	}

	/**
	 * Both branches require a renderable. The widget branch checks it but then appends through the
	 * element itself.
	 */
	public void appendData(Object data) {
		if (tmlElement instanceof DataListElement) {
			Box r = ((DataListElement) tmlElement).getRenderable();
			if (r != null) {
				((DataList) r).appendData((V8Array) data);
			}
		}
		if (tmlElement instanceof WidgetElement) {
			Box r = tmlElement.getRenderable();
			if (r != null) {
				((WidgetElement) tmlElement).appendData((V8Array) data);
			}
		}

	}

	/**
	 * The index goes through Double.parseDouble before truncation, so "3.0" or 3.7 becomes 3,
	 * unlike deleteByIndex, which needs a plain integer string.
	 */
	public void insertData(Object data, Object index) {
		if (tmlElement instanceof DataListElement) {
			Box r = ((DataListElement) tmlElement).getRenderable();
			if (r != null) {
				((DataList) r).insertData((V8Array) data, (int) Double.parseDouble(index.toString()));
			}
		}
	}

	public void deleteByIndex(Object data) {
		if (tmlElement instanceof DataListElement) {
			Box r = tmlElement.getRenderable();
			if (r != null) {
				((DataList) r).removeItem(Integer.parseInt(data.toString()));
			}
		}
	}

	/**
	 * The top refresh completes through completeRefreshDelayed, whereas endRefreshBottom uses
	 * completeRefresh.
	 */
	public void endRefreshTop() {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.completeRefreshDelayed();
			}
		}
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).endRefreshTop();
		}
	}

	public void endRefreshBottom() {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.completeRefresh();
			}
		}
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).endRefreshBottom();
		}
	}

	public void setRefreshTop(V8Object opts) {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.setRefreshTop(opts);
			}
		}
	}

	public void startRefreshTop() {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.startRefreshing();
			}
		}
	}

	public void setRefreshBottom(V8Object opts) {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.setRefreshBottom(opts);
			}
		}
	}

	public void setRightBtn(com.eclipsesource.v8.V8Array arr) {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				r.setRightBtn(arr);
			}
		}
	}

	/**
	 * Only images produce data. A single argument sets the target width (truncated, "120.5" gives
	 * 120), otherwise width 0 is passed. A null result and every other element type return V8
	 * undefined.
	 */
	public Object getData(Object... datas) {
		Object r;
		if (tmlElement instanceof ImageElement) {
			int width = 0;
			if (datas != null && datas.length == 1) {
				width = (int) Float.parseFloat(datas[0].toString());
			}

			String base64 = ((ImageElement) tmlElement).getBase64Image(width);
			r = base64 == null ? V8.getUndefined() : base64;
		} else {
			r = V8.getUndefined();
		}
		return r;
	}

	/**
	 * The id is searched in the whole owner document. Template elements scroll by their index
	 * minus one, clamped at 0 and routed through scrollTo (so scaled by ratio). Index 0 gives -1,
	 * clamped to 0. Others use the renderable's Y unscaled.
	 */
	public void scrollToElement(String id) {
		TmlElement element = (TmlElement) tmlElement.getOwnerDocument().getElementById(id);
		if (element != null) {
			if (element.getRenderable() != null) {
				if (element instanceof TemplateElement) {
					int index = element.getIndex() - 1;
					scrollTo((index) < 0 ? 0 : index);
				} else {
					dispatchScrollTo((int) element.getRenderable().getY());
				}
			}
		}
	}

	/**
	 * The script value is multiplied by TinyContext.ratio and truncated. For example 10 with ratio
	 * 3.0 scrolls to 30.
	 */
	public void scrollTo(Object num) {
		double v = Double.parseDouble(num + "");
		int y = (int) (v * TinyContext.ratio);
		dispatchScrollTo(y);

	}

	/**
	 * Plain elements scroll horizontally, with y passed as the x offset. Div, layout container and
	 * data list scroll vertically. Any other type ignores the call.
	 */
	private void dispatchScrollTo(int y) {
		if (tmlElement instanceof DivElement) {
			tmlElement.scrollTo(0, y);
		}
		if (tmlElement instanceof PlainElement) {
			tmlElement.scrollTo(y, 0);
		}
		if (tmlElement instanceof LayoutContainerElement) {
			tmlElement.scrollTo(0, y);
		}
		if(tmlElement instanceof DataListElement){
			tmlElement.scrollTo(0, y);
		}
	}

	public void setUnEnabledDay(V8Object opts) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setUnEnabledDay(opts);
		}
	}

	public void setEnabledDay(V8Object opts) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setEnabledDay(opts);
		}
	}

	/**
	 * The day info is twinned so the widget keeps a handle beyond this call.
	 */
	public void setDayInfo(String date, V8Object dayInfo) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).setDayInfo(date, dayInfo.twin());
		}
	}

	public void removeDayInfo(String date) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).removeDayInfo(date);
		}
	}

	public void openWindow(String url, Object opts, Object releaseOnHidden, Object args) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).openWindow(url, opts, releaseOnHidden, args);
		}
	}

	public void addMarkers(com.eclipsesource.v8.V8Array marker) {
		((WidgetElement) tmlElement).addMarkers(marker);
	}

	public void clearMarkers() {
		((WidgetElement) tmlElement).clearMarkers();
	}

	public void search(Object cityName, V8Function... success) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).search(cityName, success);
		}
	}

	public void routePlan(Object points, V8Function function) {
		if (tmlElement instanceof WidgetElement) {
			((WidgetElement) tmlElement).routePlan(points, function);
		}
	}

	/**
	 * Non-widget elements return null, which script sees as null rather than undefined.
	 */
	public Object getBounds() {
		if (tmlElement instanceof WidgetElement) {
			return ((WidgetElement) tmlElement).getLatLngBounds();
		}
		return null;
	}

	public int getWidth() {
		return tmlElement.getWidth();
	}

	public int getHeight() {
		return tmlElement.getHeight();
	}

	public int getX() {
		return tmlElement.getX();
	}

	public int getY() {
		return tmlElement.getY();
	}

	public int getXonScreen() {
		return tmlElement.getXonScreen();
	}

	public int getYonScreen() {
		return tmlElement.getYonScreen();
	}

	public void offsetX(Object number) {
	}

	public void offsetY(Object number) {
		// Accepts any numeric string and truncates toward zero, so "-3.9" becomes -3. setX and
		// setY parse the same way.
		float value = Float.parseFloat(number.toString());
		tmlElement.offsetY((int) value);
	}

	public void setX(Object number) {
		float value = Float.parseFloat(number.toString());
		tmlElement.setX((int) value);
	}

	public void setY(Object number) {
		float value = Float.parseFloat(number.toString());
		tmlElement.setY((int) value);
	}

	public void setOverScroll(Object number) {
		// Requires a div with a renderable, whose renderable is cast to VSBox.
		if (tmlElement instanceof DivElement && tmlElement.getRenderable() != null) {
			((VSBox) tmlElement.getRenderable()).setOverScroll(number);
		}
	}

	/**
	 * Accepts two shapes of script object: a text descriptor carrying "tiny_js_text", or an
	 * element resolved by "tiny_js_uuid". Any non-object argument is ignored. Both paths re-apply
	 * the stylesheet to this element before the view is updated.
	 */
	public void appendChild(Object arg) {
		if (arg instanceof com.eclipsesource.v8.V8Object) {
			com.eclipsesource.v8.V8Object object = (com.eclipsesource.v8.V8Object) arg;

			TmlDocument document = (TmlDocument) tmlElement.getOwnerDocument();
			if (object.contains("tiny_js_text")) {
				TextNode textElement = document.createTextElement(object.getString("tiny_js_text"));
				// The new text node's name and type are set explicitly after creation.
				textElement.setNodeName("#text");
				textElement.setNodeType(Node.TEXT_NODE);
				tmlElement.appendChild(textElement);
				document.applyStyleSheet(tmlElement);
				if (tmlElement.getRenderable() != null) {
					Handler handler = tmlElement.getRenderable().getHandler();
					if (handler != null) {
						// The text path only needs a redraw, posted so it runs on the handler's
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									tmlElement.invalidate();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			} else {
				final String uuid = object.getString("tiny_js_uuid");
				// The child must already be in the document cache, for example from an earlier
				// getJSElement.
				final TmlElement childElement = getTmlDocument().getJSElement(uuid);
				tmlElement.appendChild(childElement);
				document.applyStyleSheet(tmlElement);
				if (tmlElement.getRenderable() != null) {
					Handler handler = tmlElement.getRenderable().getHandler();
					if (handler != null) {
						// A zero delay still queues the attach behind messages already posted. If
						// there is no renderable or handler, the child is appended in the DOM but
						// never attached to a view.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									childElement.attachTo(tmlElement.getRenderable());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 0);
					}
				}
			}
		}
	}

	public void insertBefore(V8Object newNode, final V8Object... reference) {
		// Only the first reference is used. With no reference this behaves as appendChild.
		if (reference != null && reference.length > 0) {
			TmlElement referenceElement = getChildElement(
					reference[0].getString("tiny_js_uuid"));
			final TmlElement newChild = getChildElement(
					newNode.getString("tiny_js_uuid"));
			tmlElement.insertBefore(newChild, referenceElement);
			getTmlDocument().applyStyleSheet(tmlElement);
			handleRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						// Attaching at the child's DOM index keeps the view order matching the
						// tree after insertBefore.
						newChild.attachTo(tmlElement.getRenderable(), newChild.getIndex());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			appendChild(newNode);
		}

	}

	public void scrollToY(Object y, Object animation) {
		if (tmlElement instanceof DataListElement) {
			DataList r = (DataList) tmlElement.getRenderable();
			if (r != null) {
				try {
					// The position must be an integer string. Parse and selection errors are
					// caught and only printed.
					r.onItemSelected(Integer.parseInt(y.toString()), Boolean.valueOf(animation.toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


	}

	public String nodeName() {
		return tmlElement.getNodeName();
	}

	public void saveImage(V8Object opts, V8Function callback) {
		// Both handles are twinned because they are used inside the permission action, after this
		// method has returned.
		final V8Object optsArg = opts.twin();
		final V8Function callbackArg = callback.twin();
		tmlElement.getContext().requestPermission(new Action<List<String>>() {

			@Override
			public void onAction(List<String> permissions) {
				// The "saveToGallary" key is read as spelled. It counts only when present and its
				// string form parses as true.
				boolean saveToGallary = optsArg.contains("saveToGallary")
						&& Boolean.parseBoolean(optsArg.get("saveToGallary").toString());
				String directory = optsArg.contains("directory") ? optsArg.getString("directory")
						: null;
				HashMap<String, String> opts = new HashMap<>();
				// Each hiddenArrayId entry supplies an element id and a value to show while
				// capturing. Each entry object is released after reading, and then the array.
				if (optsArg.contains("hiddenArrayId")) {
					com.eclipsesource.v8.V8Array hiddenArrayId = optsArg.getArray("hiddenArrayId");
					if (hiddenArrayId != null && hiddenArrayId.length() > 0) {
						for (int i = 0; i < hiddenArrayId.length(); i++) {
							com.eclipsesource.v8.V8Object object = hiddenArrayId.getObject(i);
							String key = object.getString("id");
							String value = object.getString("value");
							opts.put(key, value);
							TinyLog.e("saveImage", String.format("v8array id:%s", key));
							object.release();
						}
					}
					if (hiddenArrayId != null) {
						hiddenArrayId.release();
					}
				}
				Bitmap bitmap = convertViewToBitmap(tmlElement, opts);
				// When no bitmap is produced, the callback is never called.
				if (bitmap != null) {
					String path = saveImageToGallery(tmlElement.getContext().context, bitmap,
							saveToGallary, directory);
					// The callback gets the saved path or undefined, and runs only while the
					// runtime is alive.
					if (!v8.isReleased()) {
						V8Array params = new V8Array(v8);
						if (path != null) {
							params.push(path);
						} else {
							params.push(V8.getUndefined());
						}
						callbackArg.call(v8, params);
						params.release();
					}
				}
				// The twins are released only if the runtime has not already been released.
				if (!v8.isReleased()) {
					optsArg.release();
					callbackArg.release();
				}

			}
		}, null, "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * With no overrides, the view's drawing cache is rebuilt and returned. Otherwise, text and
	 * label views found by id under this element temporarily show the given values, the cache is
	 * captured, and then the views are restored.
	 */
	private Bitmap convertViewToBitmap(TmlElement view, HashMap<String, String> opts) {
		Bitmap drawingCache = null;
		View v = view.getRenderable();
		if (opts.isEmpty()) {
			v.destroyDrawingCache();
			v.buildDrawingCache();
			drawingCache = v.getDrawingCache();
		} else {
			// show the given values in the hidden elements while the drawing cache is built
			for (Map.Entry<String, String> entry : opts.entrySet()) {
				TmlElement hiddenElement = (TmlElement) view.getElementById(entry.getKey());
				if (hiddenElement != null && hiddenElement.getRenderable() != null) {
					if (hiddenElement.getRenderable() instanceof RcText) {
						((RcText) hiddenElement.getRenderable()).setSecretValue(entry.getValue());
					}
					if (hiddenElement.getRenderable() instanceof Label) {
						((Label) hiddenElement.getRenderable()).setSecretValue(entry.getValue());
					}
				}
			}
			v.destroyDrawingCache();
			v.buildDrawingCache();
			drawingCache = v.getDrawingCache();
			// Restoration runs after getDrawingCache, so the captured bitmap keeps the temporary
			// values.
			for (Map.Entry<String, String> entry : opts.entrySet()) {
				TmlElement hiddenElement = (TmlElement) view.getElementById(entry.getKey());
				if (hiddenElement != null && hiddenElement.getRenderable() != null) {
					if (hiddenElement.getRenderable() instanceof RcText) {
						((RcText) hiddenElement.getRenderable()).restoreSecretValue();
					}
					if (hiddenElement.getRenderable() instanceof Label) {
						((Label) hiddenElement.getRenderable()).refreshValue();
					}
				}
			}
		}
		return drawingCache;
	}

	private String saveImageToGallery(Context context, Bitmap bmp, boolean isToGallery,
									  String directory) {
		String picUrl = null;
		File appDir = null;
		// Directory choice: gallery with a directory uses external storage root plus that path,
		// gallery without one uses public DCIM, and non-gallery uses the app's external cache dir.
		if (isToGallery) {
			if (!TextUtils.isEmpty(directory)) {
				appDir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
						+ directory);
			} else {
				appDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).getAbsolutePath());
			}
		} else {
			appDir = new File(context.getExternalCacheDir().getPath());
		}

		if (!appDir.exists()) {
			// mkdir creates only the last path level, so a nested directory needs its parents to
			// exist.
			appDir.mkdir();
		}

		// The name is the current time in milliseconds plus ".jpg", for example 1234567890123.jpg.
		String fileName = java.lang.System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			picUrl = "local://" + file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (isToGallery) {
			// Gallery saves also broadcast a media-scan intent for the file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + file.getPath()));
			context.sendBroadcast(intent);
		}
		return picUrl;
	}

	/**
	 * Returns false for any element that is not an HTML view.
	 */
	public boolean goBack() {
		if (tmlElement instanceof HtmlViewElement) {
			return ((HtmlViewElement) tmlElement).goBack();
		}
		return false;
	}

	private TmlDocument getTmlDocument() {
		// Null when no element is wrapped. The cache helpers below skip their work in that case.
		return tmlElement != null ? (TmlDocument) tmlElement.getOwnerDocument() : null;
	}

	private void addJSElement2Cache(String jsElementId, TmlElement jsElement) {
		if (getTmlDocument() != null && jsElement != null) {
			getTmlDocument().addJSElement(jsElementId, jsElement);
		}
	}

	/**
	 * Derives the element's id, registers it in the document cache so later uuid lookups from
	 * script can resolve it, then gets the script-side wrapper for that id.
	 */
	private Element getJSElement(@NonNull TmlElement jsElement) {
		String jsElementId = J2V8Utils.getJSElementId(jsElement);
		addJSElement2Cache(jsElementId, jsElement);
		return J2V8Utils.getJSElement(v8, jsElement, jsElementId);
	}

	/**
	 * Looks the id up across the document cache, not only among this element's children.
	 */
	private TmlElement getChildElement(String elementID) {
		return getTmlDocument() != null ? getTmlDocument().getJSElement(elementID) : null;
	}

	/**
	 * Runnables are dropped without notice when there is no renderable or it has no handler.
	 */
	private void handleRunnable(Runnable runnable) {
		if (tmlElement.getRenderable() != null) {
			Handler handler = tmlElement.getRenderable().getHandler();
			if (handler != null) {
				handler.post(runnable);
			}
		}
	}


}
