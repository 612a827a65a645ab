/*
 * An adapter base whose public operations each call one or two empty hooks, leaving a subclass to
 * override the ones it supports. Swipe enablement is the only state it keeps.
 */
package cn.valbetor.tiny.ui.list;

import android.widget.BaseAdapter;

import com.eclipsesource.v8.V8Array;

import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;

/**
 * 列表适配器基类。DataList 只调用这里的方法；两个子类各自实现其中一套名字
 * (ListAdapter2: replaceItems/updateItems/removeItemAt/reset/onSelectButton,
 * ListAdapter3: setItems/updateItems/removeItemById/clear/onSwipeMenuClick)，这里把调用转给它们。
 */
public abstract class BaseDataAdapter extends BaseAdapter {

    /**
     * Off until setSwipeEnabled(true) is called.
     */
    private boolean swipeEnabled = false;

    /**
     * Calls replaceItems then setItems with the same array; a subclass overriding both would
     * receive the data twice.
     */
    public void setData(V8Array data) {
        replaceItems(data);
        setItems(data);
    }

    public void appendData(V8Array data) {
        updateItems(data);
    }

    public void insertData(V8Array data, int index) {
        insertItems(data, index);
    }

    public void removeItem(int index) {
        removeItemAt(index);
    }

    public void removeItem(String id) {
        removeItemById(id);
    }

    /**
     * Does nothing and calls no hook, so a template string is ignored unless a subclass overrides
     * this method.
     */
    public void bindTemplate(String template) {
    }

    /**
     * Both click hooks run, onSelectButton first.
     */
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        onSelectButton(position, menu, index);
        onSwipeMenuClick(position, menu, index);
    }

    /**
     * Calls reset then clear, so a subclass implementing either hook gets to release its data.
     */
    public void release() {
        reset();
        clear();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void replaceItems(V8Array data) {
    }

    public void setItems(V8Array data) {
    }

    public void updateItems(V8Array data) {
    }

    public void insertItems(V8Array data, int index) {
    }

    public void removeItemAt(int index) {
    }

    public void removeItemById(String id) {
    }

    public void reset() {
    }

    public void clear() {
    }

    public void onSelectButton(int position, SwipeMenu menu, int index) {
    }

    public void onSwipeMenuClick(int position, SwipeMenu menu, int index) {
    }

    public void setFullWidth(boolean fullWidth) {
    }

    public void setCustomLayout(boolean customLayout) {
    }
}
