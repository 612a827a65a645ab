/*
 * Base for script-driven widgets built from a TML element: construction casts the element to
 * WidgetElement and calls its initParam, and setParam collects named values in a shared map. The
 * calendar, map and list hooks here do nothing or return null, so subclasses override only the
 * ones they support.
 */
package cn.valbetor.tiny.ui.embed;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.ui.CBox;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.HashMap;

public abstract class Widget extends CBox {

    /**
     * Raw map keyed by parameter name; setting a name again replaces its earlier value.
     */
    protected HashMap params = new HashMap();

    /**
     * The element must be a WidgetElement, otherwise the cast after super throws
     * ClassCastException.
     */
    public Widget(Context context, TmlElement element) {
        super(context, element);
        ((WidgetElement) element).initParam();
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    //日历
    public void setUnEnabledDay(V8Object listObj) {
    }

    public void setEnabledDay(V8Object listObj) {
    }

    public void removeDayInfo(String date) {
    }

    public void setDayInfo(String key, V8Object obj) {
    }

    //地图
    public void openWindow(String params, Object index, Object success, Object fail) {
    }

    public void addMarkers(V8Array markers) {
    }

    public void clearMarkers() {
    }

    public void search(Object key, V8Function... onSearched) {
    }

    public V8Array getLatLngBounds() {
        return null;
    }

    public void routePlan(Object obj, V8Function routed) {
    }

    //轮播列表和Tab
    public void setData(V8Array data) {
    }

    /**
     * Delegates to setPage, so a subclass that overrides setPage also handles setCurrentPage.
     */
    public void setCurrentPage(String opts) {
        setPage(opts);
    }

    public void setMode(String opts) {
    }

    public void endRefreshTop() {
    }

    public void endRefreshBottom() {;
    }

    public void appendData(V8Array data) {
    }

    public void setPage(String params){
    }

}
