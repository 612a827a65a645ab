/*
 * Holds one list row: its element, a type key, a V8 data handle and, for section rows, a count of
 * data rows. Setters return the item so calls chain, and addChildCount adjusts a section's count
 * as rows below it are added or removed.
 */
package cn.valbetor.tiny.ui.list;

import cn.valbetor.tiny.tml.dom.Element;

import com.eclipsesource.v8.V8Object;

import java.util.List;

public class ListItem {
    private String key;
    private Element element;
    /**
     * Negative for header rows, 0 for section rows, 1 or more for data rows; addChildCount relies
     * on 0 marking sections.
     */
    private int type;
    private V8Object data;
    /**
     * Set only on section rows: the number of data rows in the section.
     */
    private int childCount;

    public String getKey() {
        return key;
    }

    public ListItem setKey(String key) {
        this.key = key;
        return this;
    }

    public Element getElement() {
        return element;
    }

    public ListItem setElement(Element element) {
        this.element = element;
        return this;
    }

    public int getType() {
        return type;
    }

    public ListItem setType(int type) {
        this.type = type;
        return this;
    }

    public V8Object getData() {
        return data;
    }

    public ListItem setData(V8Object data) {
        this.data = data;
        return this;
    }

    public int getChildCount() {
        return childCount;
    }

    public ListItem setChildCount(int childCount) {
        this.childCount = childCount;
        return this;
    }

    /**
     * Adds count to the childCount of the section row (type 0) at or nearest above index.
     */
    static void addChildCount(List<ListItem> items, int index, int count) {
        // Walks upward from index, so a section row at index itself is updated; if no section lies
        // above, nothing changes.
        for (int i = index; i >= 0; i--) {
            if (items.get(i).type == 0) {
                items.get(i).childCount += count;
                return;
            }
        }
    }
}
