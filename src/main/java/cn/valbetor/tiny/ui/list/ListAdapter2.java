/*
 * Adapts a PullToRefreshListView to rows built from a TML root element and JavaScript data held as
 * V8 handles. The constructor indexes the root's children by type key: negative keys for header
 * elements, 0 for the first section element and 1 upward for templates, each with its TML source
 * string. replaceItems, updateItems and insertItems turn data objects into ListItem rows by
 * filling "#key" placeholders in a template string and building a fresh element, which getView
 * then returns. Clicks, swipe-menu buttons and pinned-header updates map list positions back to
 * data and section ordinals by walking the items list.
 */
package cn.valbetor.tiny.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.PinnedHeaderListView;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * List适配器
 */
public class ListAdapter2 extends BaseDataAdapter implements PinnedHeaderListView.PinnedSectionAdapter {
    /**
     * Orders values by descending toString length, so "nameColor" (9) sorts before "name" (4); a
     * null on either side counts as equal.
     */
    private class LengthComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 == null || o2 == null)
                return 0;
            int delta = o2.toString().length() - o1.toString().length();
            return delta;
        }
    }

    /**
     * Row count reported by getCount; each mutator copies items.size() into it before
     * notifyDataSetChanged.
     */
    private int itemCount;

    /**
     * Item 类型
     */
    private final int NONE = -1, TYPE_SECTION = 0, TYPE_ITEM = 1;

    private TmlElement rootElement;
    private Context context;

    /**
     * Item 节点
     */
    private SparseArray<Element> elements = new SparseArray<Element>();
    /**
     * TML source of each element under the same key; placeholder filling works on copies of these
     * strings, never on the elements themselves.
     */
    private SparseArray<String> elementStrings = new SparseArray<String>();
    /**
     * Rows in display order: header rows (negative type, null data), section rows (type 0, with
     * childCount) and data rows (type 1 or a template key) holding a V8 twin handle.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    /**
     * Built section elements in creation order, which matches the order of section rows, so
     * configurePinnedHeader can index it by section ordinal.
     */
    private ArrayList<TmlElement> sectionElements = new ArrayList<TmlElement>();
    private PullToRefreshListView listView;

    /**
     * When set, replaceItems and updateItems expect entries of the form {section, data} instead of
     * plain data objects.
     */
    private boolean hasSection = false;
    /**
     * When true, getView keeps the layout params the templates built for section and data rows.
     */
    private boolean fullWidth = false;
    /**
     * Header elements whose loose children have been attached; clearItems empties it so headers
     * attach again after a rebuild.
     */
    private final Set<TmlElement> attachedHeaders = new HashSet<TmlElement>();

    /**
     * 实例化适配器
     *
     * @param context
     * @param rootElement
     */
    public ListAdapter2(final Context context, TmlElement rootElement, final PullToRefreshListView listView) {
        this.context = context;
        this.rootElement = rootElement;
        this.listView = listView;


        // The loaders use disjoint keys in elements, so none overwrites another; no rows exist
        // until replaceItems, updateItems or insertItems runs.
        loadSections(rootElement);

        loadTemplates(rootElement);

        loadPinnedHeader(rootElement);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // List position 0 is not a row of items, so position p maps to items index p -
                    // 1; position 0 and positions past the end are ignored.
                    if (position <= 0 || position > items.size()) {
                        return;
                    }

                    ListItem listItem = items.get(position - 1);

                    if (isSelectable(listItem)) {
                        int dataIndex = getDataIndex(position - 1);

                        if (dataIndex >= 0) {
                            V8 v8 = ((TmlDocument) ListAdapter2.this.rootElement.getOwnerDocument()).getV8();

                            V8Array params = new V8Array(v8);
                            // With sections the callback gets (index, data, sectionIndex): section
                            // 0 passes the overall data ordinal, later sections the offset within
                            // the section. E.g. items [S0, A, B, S1, C]: clicking C gives offset 4
                            // - 3 - 1 = 0, so (0, C, 1); clicking B gives (1, B, 0).
                            if (hasSection) {
                                int sectionIndex = getSectionIndex(position - 1);
                                if (sectionIndex > 0) {
                                    int offset = getItemOffset(position - 1);
                                    params.push(offset);
                                    params.push(listItem.getData());
                                } else {
                                    params.push(dataIndex);
                                    params.push(listItem.getData());
                                }
                                params.push(sectionIndex);
                            } else {
                                params.push(dataIndex);
                                params.push(listItem.getData());
                            }

                            // The finally block frees the native array even when onSelect throws;
                            // the outer catch then prints the exception.
                            try {
                                ListAdapter2.this.rootElement.onSelect(params);
                            } finally {
                                params.release();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.getRefreshableView().setClickable(true);
    }

    /**
     * Header rows are negative and section rows 0, so only template rows carrying data can be
     * selected.
     */
    private boolean isSelectable(ListItem listItem) {
        return listItem.getType() >= TYPE_ITEM && listItem.getData() != null;
    }

    private void loadSections(TmlElement rootElement) {
        // Every child that is not a template, refresh marker, listHead or section becomes a
        // header, and listHead elements follow them. Keys count down from -1 in that order:
        // children A, B and listHead L get -1, -2, -3.
        List<Element> children = rootElement.getElementsByTagNameNotEqual(new String[]{"template", "refreshTop", "refreshBottom", "listHead", "section"});
        children.addAll(rootElement.getElementsByTagName("listHead"));
        int i = 0;
        for (Element element : children) {
            elements.put(NONE - i, element);
            elementStrings.put(NONE - i, element.toTMLString());
            i++;
        }
        itemCount = items.size();
    }

    private void loadTemplates(TmlElement rootElement) {
        List<Element> tempList = rootElement.getElementsByTagName("template");
        int i = 0;
        for (Element element : tempList) {
            // Templates get keys 1, 2, 3 in document order; data without a matching templateType
            // uses key 1.
            elements.put(1 + i, element);
            elementStrings.put(1 + i, element.toTMLString());
            i++;
        }
    }

    private void loadPinnedHeader(TmlElement rootElement) {
        List<Element> tempList = rootElement.getElementsByTagName("section");
        if (tempList != null && !tempList.isEmpty()) {
            // Only the first section element is used; a rendered copy becomes the initial pinned
            // header.
            Element elem = tempList.get(0);
            hasSection = true;

            elements.put(TYPE_SECTION, elem);
            elementStrings.put(TYPE_SECTION, elem.toTMLString());

            Box root = createItemElement(elem, elem.toTMLString()).getRenderable();

            ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setPinnedHeaderView(root);
        }
    }

    private void createItems() {
        // SparseArray iterates keys in ascending order, so with A=-1, B=-2, L=-3 the header rows
        // come out L, B, A; keys 0 and above are skipped.
        for (int i = 0; i < elements.size(); i++) {
            int type = elements.keyAt(i);
            if (type <= NONE) {
                ListItem element = new ListItem();
                element.setElement(elements.get(type)).setType(type).setData(null);
                items.add(element);
            }
        }
    }

    @Override
    public void onSelectButton(int position, SwipeMenu menu, int index) {
        // position is used directly as an items index, with no shift by one as in the click
        // listener; the event carries the data ordinal, the row's data and the menu button index.
        int dataIndex = getDataIndex(position);
        if (dataIndex >= 0) {
            ListItem item = items.get(position);
            if (isSelectable(item)) {
                rootElement.onEmbedEvent("selectBtn", new Object[]{dataIndex, item.getData(), index});
            }
        }
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 将Element 模板化
     *
     * @param def
     * @param templateString
     * @return
     */
    private TmlElement createItemElement(Element def, String templateString) {
        if (def instanceof TmlElement) {
            // Builds a new element from the filled-in templateString with def as its template; a
            // non-TmlElement definition yields null.
            return ((TmlElement) def).getTemplateUI(templateString, 0);
        }
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position < 0 || position >= items.size()) {
            return false;
        }
        return items.get(position).getType() == TYPE_SECTION ? false : super.isEnabled(position);
    }

    private Element getElement(int type) {
        return elements.get(type);
    }

    private String getElementString(int type) {
        return elementStrings.get(type);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? items.get(position).getType() : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per stored element plus one.
        return elements.size() > 0 ? elements.size() + 1 : super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // convertView is unused: each row returns its own prebuilt renderable, so rows never share
        // a view.
        ListItem listItem = items.get(position);
        V8Object item = listItem.getData();
        int index = getDataIndex(position);
        TmlElement templateElement = (TmlElement) listItem.getElement();
        Box root;
        // Header rows go through renderHeader to attach their loose children; other rows get
        // match-parent width unless fullWidth is set.
        if (listItem.getType() <= NONE) {
            root = renderHeader(templateElement);
        } else {
            root = templateElement.getRenderable();
            if (!fullWidth) {
                root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

        }

        // Rows without a live data handle, such as header rows, get no draw callback.
        if (item != null && !item.isReleased()) {
            rootElement.onDrawItem("draw", index, item, -1);
        }

        //子元素为图片、text时，调用requestLayout
        requestChildLayout(templateElement);

        return root;
    }

    private Box renderHeader(final TmlElement header) {
        final Box root = header.getRenderable();
        root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Posted, so attaching happens after the current layout pass, and only once per header
        // until clearItems runs.
        root.post(new Runnable() {
            @Override
            public void run() {
                // add returns false for a header already handled, so repeated getView calls do not
                // attach its children twice; children already parented are also left alone.
                if (attachedHeaders.add(header)) {
                    Iterator<Node> children = header.getChildNodes().iterator();
                    while (children.hasNext()) {
                        Node child = children.next();
                        if (child instanceof TmlElement) {
                            TmlElement el = (TmlElement) child;
                            if (el.getRenderable().getParent() == null) {
                                el.attachTo(root);
                            }
                        }
                    }
                }
            }
        });
        return root;
    }

    private void requestChildLayout(TmlElement root) {
        // Collects img, text and label descendants so each is laid out again after the row is
        // bound.
        List<Element> images = root.getElementsByTagName("img");
        images.addAll(root.getElementsByTagName("text"));
        images.addAll(root.getElementsByTagName("label"));

        for (Object element : images) {
            if (element instanceof TmlElement) {
                Box view = ((TmlElement) element).getRenderable();
                view.requestLayout();
            }
        }

        images.clear();
    }

    private void clearItems() {
        for (ListItem item : items) {
            final V8Object data = item.getData();
            if (data != null && !data.isReleased()) {
                // The draw callback that getView posts (TmlElement.onDrawItem, 500 ms) still uses
                // the handle, so it is released after that.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!data.isReleased() && !data.getRuntime().isReleased()) {
                            data.release();
                        }
                    }
                }, 500);
            }
            Element element = item.getElement();
            if (element instanceof TmlElement) {
                // Only rows of type 0 and above are detached from their template element and
                // released; header rows keep theirs, since it is the root's own child.
                if (elements.get(item.getType()) != null) {
                    if (item.getType() >= TYPE_SECTION) {
                        elements.get(item.getType()).removeChild(element);
                        ((TmlElement) element).release();
                    }
                }
            }
        }
        items.clear();
        // Section elements are released and the list emptied, so configurePinnedHeader finds no
        // stale entries.
        for (TmlElement element : sectionElements) element.release();
        sectionElements.clear();
        attachedHeaders.clear();
    }

    @Override
    public void reset() {
        // Every stored element loses its children; items ends up empty, so header rows stay absent
        // until replaceItems calls createItems.
        for (int i = 0; i < elements.size(); i++) {
            ((TmlElement) elements.valueAt(i)).removeChildren();
        }
        clearItems();
        itemCount = items.size();
        notifyDataSetChanged();
    }

    /**
     * insert items into current list from specific position.
     *
     * @param itemObjArray
     * @param start
     */
    @Override
    public void insertItems(V8Array itemObjArray, int start) {
        if (elements.size() != 0) {
            if (itemObjArray != null && itemObjArray.length() > 0) {
                if (start >= 0 && start <= items.size()) {
                    // start is a data-row ordinal; getPositionOfData returns -1 unless a data row
                    // with that ordinal exists, so nothing is inserted otherwise. E.g. with two
                    // data rows, start 2 gives -1.
                    int position = getPositionOfData(start);
                    if (position >= 0) {
                        int size = items.size();
                        for (int i = 0; i < itemObjArray.length(); i++) {
                            V8Object itemObj = (V8Object) itemObjArray.get(i);
                            ListItem item = createItem(itemObj);
                            if (item != null) {
                                items.add(position + i, item);
                            }
                        }
                        // The containing section's childCount grows by the number of rows actually
                        // added, measured as the size change.
                        ListItem.addChildCount(items, position, items.size() - size);
                    }
                    if (itemCount != items.size()) {
                        itemCount = items.size();
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * could update all blocks;
     *
     * @param itemObjArray
     */
    @Override
    public void updateItems(V8Array itemObjArray) {
        if (elements.size() != 0) {
            // Each entry is {section: {id, ...}, data: [...]}; entries whose data is empty or
            // missing change nothing.
            if (hasSection) {
                for (int i = 0; i < itemObjArray.length(); i++) {
                    V8Object sectionObj = (V8Object) itemObjArray.get(i);
                    V8Object section = sectionObj.getObject("section");
                    String id = section.getString("id");
                    section.release();
                    V8Array itemObj = sectionObj.getArray("data");
                    if (itemObj != null && itemObj.length() > 0) {
                        // An unknown id appends a section row and its data rows at the end; a
                        // known id adds the rows after that section's last row. E.g. a section at
                        // index 3 with childCount 2 gives endIndex 6.
                        int sIndex = findSectionById(id);
                        if (sIndex == -1) {
                            ListItem sItem = createSectionItem(sectionObj);
                            if (sItem != null) {
                                items.add(sItem);
                            }
                            for (int j = 0; j < itemObj.length(); j++) {
                                V8Object object = (V8Object) itemObj.get(j);
                                ListItem item = createItem(object);
                                if (item != null) {
                                    items.add(item);
                                }
                            }
                        } else {
                            // childCount is the number of data rows in the section; the check
                            // keeps add() within the list.
                            int endIndex = sIndex + items.get(sIndex).getChildCount() + 1;
                            if (endIndex <= items.size()) {
                                int added = 0;
                                for (int j = 0; j < itemObj.length(); j++) {
                                    V8Object object = (V8Object) itemObj.get(j);
                                    ListItem item = createItem(object);
                                    if (item != null) {
                                        items.add(endIndex + added, item);
                                        added++;
                                    }
                                }
                                ListItem.addChildCount(items, sIndex, added);
                            }
                        }
                    }
                    if (itemObj != null) {
                        itemObj.release();
                    }
                    // createItem releases each data handle it receives and keeps a twin, so only
                    // the container handles are released here.
                    sectionObj.release();
                }
            } else {
                for (int i = 0; i < itemObjArray.length(); i++) {
                    V8Object object = (V8Object) itemObjArray.get(i);
                    ListItem item = createItem(object);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            // The argument array is released, so callers must not use it after this call.
            itemObjArray.release();
            if (itemCount != items.size()) {
                itemCount = items.size();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * @param itemObjArray
     */
    @Override
    public void replaceItems(V8Array itemObjArray) {
        if (elements.size() != 0) {
            // Old rows go first; createItems then puts the header rows ahead of the new section
            // and data rows.
            clearItems();
            Document document = rootElement.getOwnerDocument();
            if (document instanceof TmlDocument) {
                ((TmlDocument) document).clearJSElement();
            }
            createItems();

            if (hasSection) {
                for (int i = 0; i < itemObjArray.length(); i++) {
                    V8Object sectionObj = (V8Object) itemObjArray.get(i);
                    V8Array itemObj = null;
                    if (sectionObj != null) {
                        itemObj = sectionObj.getArray("data");
                    }
                    // A section with an empty or missing data array gets no section row, so it is
                    // skipped entirely.
                    if (itemObj != null && itemObj.length() > 0) {
                        ListItem sItem = createSectionItem(sectionObj);
                        if (sItem != null) {
                            items.add(sItem);
                        }
                        for (int j = 0; j < itemObj.length(); j++) {
                            V8Object object = (V8Object) itemObj.get(j);
                            ListItem item = createItem(object);
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }
                    if (itemObj != null) {
                        itemObj.release();
                    }
                    if (sectionObj != null) {
                        sectionObj.release();
                    }
                }
            } else {
                for (int i = 0; i < itemObjArray.length(); i++) {
                    V8Object object = (V8Object) itemObjArray.get(i);
                    ListItem item = createItem(object);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            itemObjArray.release();
            itemCount = items.size();

            notifyDataSetChanged();
        }
    }

    private ListItem createItem(V8Object object) {
        ListItem item = null;
        if (object != null && elements.size() != 0) {
            // A missing or undefined templateType, or one matching no template or only a key of 0
            // or below, falls back to type 1. E.g. "Card" matching the template with key 2 gives
            // type 2.
            Object templateType = object.get("templateType");
            int type = -1;
            if (templateType != null && templateType != V8.getUndefined()) {
                type = findTemplateType(templateType.toString());
                if (type <= TYPE_SECTION)
                    type = TYPE_ITEM;
            } else {
                type = TYPE_ITEM;
            }

            TmlElement root = buildElement(object, type);

            item = new ListItem();
            // The row keeps a twin and the passed handle is released, so the caller's object is
            // unusable afterwards.
            item.setElement(root).setData(object.twin()).setType(type);
            object.release();
        }

        return item;
    }

    private ListItem createSectionItem(V8Object object) {
        ListItem item = null;
        V8Array itemObj = null;
        if (object != null) {
            itemObj = object.getArray("data");
        }
        // The row is built from the nested "section" object, and childCount starts at the length
        // of the data array.
        if (itemObj != null && itemObj.length() > 0) {

            V8Object section = object.getObject("section");

            TmlElement root = buildElement(section, TYPE_SECTION);

            item = new ListItem();
            item.setElement(root).setData(section.twin()).setType(TYPE_SECTION).setChildCount(itemObj.length());
            sectionElements.add(root);

            section.release();
        }
        if (itemObj != null) {
            itemObj.release();
        }

        return item;
    }

    private TmlElement buildElement(V8Object object, int type) {
        String tempTemStr = getElementString(type);

        // fill "#key" placeholders with the object's values, longest keys first
        String[] keys = object.getKeys();

        // Longest first stops a short key from matching part of a longer placeholder: with keys
        // name and nameColor, "#nameColor" would otherwise become the name value followed by
        // "Color".
        if (keys.length > 1) {
            Arrays.sort(keys, new LengthComparator());
        }

        for (String key : keys) {
            TinyLog.d("ListAdapter", "id:" + key + ",value:" + object.get(key));
            if (tempTemStr.contains("#" + key)) {
                tempTemStr = replaceTemplateValue(tempTemStr, key, object.get(key));
            }
        }

        Element tElement = getElement(type);
        TmlElement root = createItemElement(tElement, tempTemStr);

        return root;
    }

    /**
     * Returns the key of the template whose templateType attribute matches, or -1.
     *
     * @param type
     * @return
     */
    private int findTemplateType(String type) {
        // The string "undefined" in any case means no type. Scanning runs in ascending key order,
        // so a header or section element with a matching templateType wins over templates, and
        // createItem then maps that to 1.
        if (type.equalsIgnoreCase("undefined")) {
            return NONE;
        }
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.valueAt(i);
            if (element != null) {
                String value = element.getAttribute("templateType");
                if (!TextUtils.isEmpty(value)) {
                    if (value.equalsIgnoreCase(type)) {
                        return elements.keyAt(i);
                    }
                }
            }
        }

        return NONE;
    }

    private int findSectionById(String id) {
        if (id != null) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                if (item.getType() == TYPE_SECTION) {
                    if (id.equals(item.getData().get("id"))) {
                        return i;
                    }
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    private int getSectionIndex(int itemIndex) {
        if (itemIndex >= 0 && itemIndex < items.size()) {
            // Counts section rows up to and including itemIndex, minus one: the 0-based section
            // ordinal, or -1 before the first section. E.g. [S, A, S, B] at index 3 gives 1.
            int count = -1;
            for (int i = 0; i <= itemIndex; i++) {
                if (items.get(i).getType() == TYPE_SECTION) {
                    count = count + 1;
                }
            }
            return count;
        } else {
            return -1;
        }
    }

    private int getItemOffset(int index) {
        if (index >= 0 && index < items.size()) {
            // Distance below the nearest section row above, minus one: a section's first data row
            // gives 0, the section row itself -1, and a row with no section above -1.
            for (int i = index; i >= 0; i--) {
                if (items.get(i).getType() == TYPE_SECTION) {
                    return index - i - 1;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    private int getDataIndex(int index) {
        if (index >= 0 && index < items.size()) {
            // 0-based ordinal among data rows up to and including index; a header or section row
            // gets the ordinal of the last data row before it. E.g. [H, S, A, B]: index 3 gives 1,
            // index 1 gives -1.
            int count = -1;
            for (int i = 0; i <= index; i++) {
                if (items.get(i).getType() >= TYPE_ITEM) {
                    count = count + 1;
                }
            }
            return count;
        } else {
            return -1;
        }
    }

    private int getPositionOfData(int start) {
        if (start >= 0 && start <= items.size()) {
            // Inverse of getDataIndex: walks rows counting data rows and returns the index of the
            // start-th. E.g. [H, S, A, B] with start 1 returns 3.
            int i = 0, count = -1;
            while (i < items.size()) {
                if (items.get(i).getType() >= TYPE_ITEM) {
                    count = count + 1;
                    if (count == start) {
                        break;
                    }
                }
                i++;
            }
            if (count == start) {
                return i;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    private String replaceTemplateValue(String template, Object key, Object value) {
        String tempStr = String.valueOf(value);
        String ret = template;
        // Whole-number doubles lose ".0", so 12.0 fills in as "12"; the replacement is quoted so $
        // and backslashes in values stay literal.
        if (value instanceof Double) {
            if (tempStr.endsWith(".0")) {
                tempStr = tempStr.replace(".0", "");
            }
            ret = template.replaceAll("#" + key, Matcher.quoteReplacement(tempStr));
        } else if (value instanceof V8Array || value instanceof V8Object) {
            String skey = key.toString();
            // Objects and arrays may be followed by a path such as "#user.name" or "#list[0]";
            // after '.' or '[' the scan runs to the next double quote, where the attribute value
            // ends.
            int tIndex = template.indexOf("#" + skey) + skey.length() + 1;
            char c = template.charAt(tIndex);
            if (c == '.' || c == '[') {
                while (c != '\"') {
                    tIndex++;
                    c = template.charAt(tIndex);
                }
            }

            String subString = template.substring(template.indexOf("#" + skey), tIndex);
            String formatString = subString.replaceAll("#" + key, "");
            V8 v8 = ((TmlDocument) rootElement.getOwnerDocument()).getV8();
            // The value is bound to the global foo and foo plus the path is evaluated, e.g.
            // "#user.name" runs foo.name; each occurrence of that exact text is replaced.
            v8.add("foo", (V8Object) value);
            try {
                ret = template.replace(subString, ((TmlDocument) rootElement.getOwnerDocument()).getV8().executeStringScript("foo" + formatString));
                // Another path on the same key, such as "#user.age", is filled by recursing until
                // no "#user" remains.
                if (ret.contains("#" + skey)) {
                    ret = replaceTemplateValue(ret, key, value);
                }
            } catch (Exception e) {
                // On a script error the template comes back unchanged for this key.
                TinyLog.w("ListAdapter", e.getMessage());
            }
        } else {
            ret = template.replaceAll("#" + key, Matcher.quoteReplacement(tempStr));
        }
        return ret;
    }

    @Override
    public void removeItem(String id) {
        for (int i = 0; i < items.size(); ) {
            ListItem item = items.get(i);
            Element element = item.getElement();
            if (element == null) {
                i++;
                continue;
            }
            if (id.equals(element.getAttribute("id"))) {
                ((TmlElement) item.getElement()).release();
                // Runs before the removal, so the search starts at the row itself and reaches the
                // section above it.
                ListItem.addChildCount(items, i, -1);
                items.remove(i);
                itemCount--;
                notifyDataSetChanged();
                break;
            } else {
                i++;
            }
        }
    }

    @Override
    public void removeItemAt(int index) {
        // index is a data-row ordinal, mapped the same way insertItems maps start.
        int position = getPositionOfData(index);
        if (position >= 0) {
            ListItem item = items.get(position);
            Element element = item.getElement();
            if (element != null) {
                ((TmlElement) item.getElement()).release();
                ListItem.addChildCount(items, position, -1);
                items.remove(position);
                itemCount--;
                notifyDataSetChanged();
            }
        }
    }

    // 0: pinned header gone, 1: visible, 2: pushed up by the next section
    @Override
    public int getPinnedState(int position) {
        // countSections counts header elements (keys -1 and below), so these leading positions
        // show no pinned header.
        if (position < countSections()) {
            return 0;
        }

        if (position >= items.size()) {
            return 0;
        }

        ListItem curItem = items.get(position);
        ListItem nextItem = null;
        if (position < items.size() - 1) {
            nextItem = items.get(position + 1);
        }
        boolean isSection = curItem.getType() == TYPE_SECTION;
        boolean isNextSection = nextItem != null ? nextItem.getType() == TYPE_SECTION : false;

        // A section row returns 1; a row directly above the next section returns 2; all other rows
        // return 1.
        if (isSection) {
            return 1;
        } else {
            if (isNextSection) {
                return 2;
            }
        }
        return 1;
    }

    private int countSections() {
        if (elements.size() != 0) {
            int count = 0;
            for (int i = 0; i < elements.size(); i++) {
                if (elements.keyAt(i) <= NONE) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // position is treated as an items index; the header's tag holds the ordinal last shown, so
        // the same section is not set again.
        int type = getSectionIndex(position);

        TinyLog.e("ListAdapter", String.format("configurePinnedHeader:%s", type));

        int oldType = header.getTag() != null ? (int) header.getTag() : -1;

        if (type < 0 || type >= sectionElements.size() || type == oldType) {
            return;
        }

        TmlElement sectionElement = sectionElements.get(type);
        if (sectionElement != null) {
            TinyLog.i("ListAdapter", String.format("element:%s", sectionElement.toTMLString()));
            Box rootBox = sectionElement.getRenderable();
            // The tag lets the check above skip this section while this box is the header passed
            // in.
            rootBox.setTag(Integer.valueOf(type));
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setPinnedHeaderView(rootBox);
        }
    }

    @Override
    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }
}
