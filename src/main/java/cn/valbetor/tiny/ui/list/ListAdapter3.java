/*
 * Feeds a pull-to-refresh list view from TML templates and V8 JavaScript data, with optional
 * grouped sections, a pinned section header and a letter side bar. Templates are read once in the
 * constructor and kept in templateElements and templateSources under one numbering: list heads at
 * -1, -2 and so on, the section template at 0, and row templates from 1. setItems, updateItems,
 * insertItems and the remove methods rebuild or edit the flat items list of heads, section rows
 * and data rows, then set itemCount and notify the view. getView clones a template for each new
 * row view, records its '#' placeholders, and rewrites them from the row's V8 data whenever the
 * view is recycled. Row data is held as V8 twins, which clearItems and the remove methods release.
 */
package cn.valbetor.tiny.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Document;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.PinnedHeaderListView;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;
import cn.valbetor.tiny.util.CharacterParser;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.handmark.pulltorefresh.library.ListSideBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class ListAdapter3 extends BaseDataAdapter implements PinnedHeaderListView.PinnedSectionAdapter {

    /**
     * Row types double as template keys. Every list head key is this value or lower, so heads are
     * tested with <= TYPE_PINNED_HEADER.
     */
    private final int TYPE_PINNED_HEADER = -1;
    /**
     * Key of the single section template and type of section rows. These rows are disabled and
     * skipped by item numbering.
     */
    private final int TYPE_SECTION = 0;
    /**
     * First row template key and the default type in addItem. Any type at or above it counts as a
     * data row.
     */
    private final int TYPE_ITEM = 1;
    private PullToRefreshListView listView;
    private Context context;
    /**
     * 模板元素集合
     */
    private SparseArray<Element> templateElements = new SparseArray<>();
    /**
     * TML source of each template, under the same key as in templateElements. It is used to clone
     * fresh row views and, for key 0, as text to fill in for the pinned header.
     */
    private SparseArray<String> templateSources = new SparseArray<>();

    /**
     * 列表项
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * 分组信息列表
     */
    private ArrayList<V8Object> sectionObjects = new ArrayList<>();
    /**
     * 侧边栏
     */
    private Set<String> sideBarLetters = new LinkedHashSet<>();

    /**
     * 各列表项视图的占位符绑定
     */
    private ArrayList<ArrayList<PlaceholderBinding>> itemBindings = new ArrayList<>();
    /**
     * 列表元素项总数
     */
    private int itemCount;
    /**
     * Root of the list markup. Its owner document supplies the V8 runtime, and it receives the
     * select, draw and swipe-button events.
     */
    private TmlElement rootElement;
    /**
     * 是否带section
     */
    private boolean hasSections = false;
    /**
     * 列表项使用自定义布局
     */
    private boolean customLayout = false;
    /**
     * 标记列表头子元素是否已附加
     */
    private boolean headerAttached = false;
    /**
     * One '#' placeholder found in a cloned row view. node is where it sits, key is the attribute
     * name or null for a text node, and value is the unreplaced template text, so every rebind
     * starts again from the raw text.
     */
    private class PlaceholderBinding {
        Node node;
        String key;
        String value;
    }

    /**
     * 构造函数
     */
    public ListAdapter3(Context context, TmlElement rootElement, PullToRefreshListView listView) {
        this.context = context;
        this.rootElement = rootElement;
        this.listView = listView;
        // Heads, templates and then the section are loaded in this order. loadSectionHeader also
        // installs a pinned header built from the raw section source, with no data filled in.
        loadListHeads(rootElement);
        loadTemplates(rootElement);
        loadSectionHeader(rootElement);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // List view positions run one ahead of items (the side bar below also selects
                    // index + 1), so position 0 and anything past the last row are ignored.
                    if (position < 1 || position > items.size()) return;
                    ListItem listItem = items.get(position - 1);
                    if (!isSelectable(listItem)) return;
                    int itemNumber = getItemNumber(position - 1);
                    if (itemNumber < 0) return;
                    TmlDocument document = (TmlDocument) rootElement.getOwnerDocument();
                    V8 v8 = document.getV8();
                    V8Array selectedArgs = new V8Array(v8);

                    // With sections the handler gets (offset in section, data, section index). For
                    // the first section (index 0), itemNumber is pushed instead; it equals the
                    // offset there, since heads and sections are not counted. Example: for items
                    // [head, section, row, row, section, row], clicking position 6 gives index 5,
                    // section index 1 and offset 5 - 4 - 1 = 0, so 0, data and 1 are pushed.
                    if (hasSections) {
                        int sectionIndex = getSectionIndex(position - 1);
                        if (sectionIndex > 0) {
                            selectedArgs.push(getOffsetInSection(position - 1));
                            selectedArgs.push(listItem.getData());
                        } else {
                            selectedArgs.push(itemNumber);
                            selectedArgs.push(listItem.getData());
                        }
                        selectedArgs.push(sectionIndex);
                    } else {
                        selectedArgs.push(itemNumber);
                        selectedArgs.push(listItem.getData());
                    }
                    // The argument array is released even if onSelect throws; the outer catch only
                    // prints the error.
                    try {
                        rootElement.onSelect(selectedArgs);
                    } finally {
                        selectedArgs.release();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        listView.getRefreshableView().setClickable(true);

        listView.setSideBarTouchChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used. The match is an items
                // index, so one is added for the list view's own position.
                int index = getPositionForLetter(s.charAt(0));
                if (index != -1) {
                    ListAdapter3.this.listView.getRefreshableView().setSelection(index + 1);
                }
            }
        });
    }

    /**
     * 判断是否可被选中
     */
    private boolean isSelectable(ListItem listItem) {
        // Heads and section rows have types below TYPE_ITEM, and heads also carry no data, so only
        // data rows can be chosen.
        if (listItem.getType() >= TYPE_ITEM && listItem.getData() != null)
            return true;
        return false;
    }

    /**
     * 加载所有的表头模板
     */
    private void loadListHeads(TmlElement rootElement) {
        List<Element> listHeads = rootElement.getElementsByTagName("listHead");
        int number = 0;
        for (Element element : listHeads) {
            // Heads get keys -1, -2, ... in document order, and their source is stored under the
            // same key.
            templateElements.put(-1 - (number++), element);
            templateSources.put(-1 - (number - 1), element.toTMLString());
        }
        // items is still empty at this point, so itemCount starts at zero before any data arrives.
        itemCount = items.size();
    }

    /**
     * 将所有的模板加载到内存
     */
    private void loadTemplates(TmlElement rootElement) {
        List<Element> templates = rootElement.getElementsByTagName("template");
        int number = 0;
        for (Element element : templates) {
            // Row templates get keys 1, 2, ... in document order. Key 1 is the fallback template
            // in addItem.
            templateElements.put(0 + 1 + number++, element);
            templateSources.put(0 + 1 + number - 1, element.toTMLString());
        }
    }

    /**
     * 加载分组头
     */
    private void loadSectionHeader(TmlElement rootElement) {
        List<Element> sections = rootElement.getElementsByTagName("section");
        if (sections == null || sections.isEmpty())
            return;
        // Only the first section element is used. Its presence turns on section mode for all the
        // data methods.
        Element section = sections.get(0);
        hasSections = true;
        templateElements.put(0, section);
        templateSources.put(0, section.toTMLString());

        TmlElement element = createTemplateView(section, section.toTMLString());
        Box renderable = element.getRenderable();
        ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setPinnedHeaderView(renderable);
    }

    private void buildItems() {
        // SparseArray iterates its keys in ascending order, so head rows are added from the most
        // negative key up to -1. Only heads (keys <= -1) become rows here, and they sit at the
        // top, before any data rows.
        for (int i = 0; i < templateElements.size(); i++) {
            int templateType = templateElements.keyAt(i);
            if (templateType <= TYPE_PINNED_HEADER) {
                ListItem listItem = new ListItem();
                listItem.setElement(templateElements.get(templateType))
                        .setType(templateType)
                        .setData(null);
                items.add(listItem);
            }
        }
    }

    @Override
    public void onSwipeMenuClick(int position, SwipeMenu menu, int index) {
        // Unlike the click handler, this method uses position as an items index directly. The
        // event gets the item number, the row's data and the menu button index.
        int itemNumber = getItemNumber(position);
        if (itemNumber < 0) return;
        ListItem listItem = items.get(position);
        if (isSelectable(listItem)) {
            rootElement.onEmbedEvent("selectBtn", new Object[]{itemNumber, listItem.getData(), index});
        }
    }

    @Override
    public int getCount() {
        // itemCount is kept apart from items.size() and is only synced at the end of each data
        // method, so the view sees a new count only together with notifyDataSetChanged.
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
     * 查找带绑定的占位符，并记录它们的引用路径
     */
    private void collectPlaceholders(Node node, ArrayList<PlaceholderBinding> list) {
        // Walks the node tree depth first and records every attribute value and text that contains
        // '#', without checking which data keys exist. applyBindings decides what gets replaced.
        HashMap<String, String> attrs = node.getAttributes();
        if (attrs != null) {
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null)
                    continue;
                if (value.contains("#")) {
                    PlaceholderBinding binding = new PlaceholderBinding();
                    binding.node = node;
                    binding.key = key;
                    binding.value = entry.getValue();
                    list.add(binding);
                }
            }
        }
        /*
         * 特别添加文本节点的处理
         */
        if (node instanceof TextNode) {
            String data = ((TextNode) node).getData();
            if (data != null && data.contains("#")) {
                PlaceholderBinding binding = new PlaceholderBinding();
                binding.node = node;
                binding.key = null;
                binding.value = data;
                list.add(binding);
            }
        }
        List<Node> nodes = node.getChildNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                Node child = nodes.get(i);
                collectPlaceholders(child, list);
            }
        }
    }

    /**
     * 绑定数据
     */
    private void applyBindings(ArrayList<PlaceholderBinding> list, String[] keys, V8Object item, int position) {
        // Each binding is rewritten from its saved raw text, not from the node's current value, so
        // a recycled view does not keep the previous row's values.
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Node node = list.get(i).node;
            // When Appium support is on, every bound node gets the row position as its index and a
            // fresh id.
            if (TinyConfig.Support_Appium) {
                node.setIndex(position);
                //当重复配置索引时值时也配置id,保证id值的唯一性
                node.resetId();
            }
            String attrName = list.get(i).key;
            String attrValue = list.get(i).value;
            // With no data, the raw template text is written back unchanged. keys must be sorted
            // longest first: with keys name and nameCn, '#nameCn' is replaced before '#name' could
            // turn it into the name value followed by 'Cn'.
            if (item != null) {
                for (int j = 0; j < keys.length; j++) {
                    if (attrValue.contains("#" + keys[j])) {
                        Object obj = item.get(keys[j]);
                        // A key whose value is missing leaves its placeholder text in place.
                        if (obj != null) {
                            try {
                                attrValue = attrValue.replace("#" + keys[j], obj.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (attrName != null) {
                // A class change clears the element's styles and reapplies the document style
                // sheet, so that the new class takes effect.
                if (attrName.equals("class")) {
                    node.setAttribute(attrName, attrValue);
                    if (node instanceof TmlElement) {
                        TmlElement el = (TmlElement) node;
                        el.clearAllStyle();
                        ((TmlDocument) node.getOwnerDocument()).applyCSSStyleSheet(el);
                    }
                } else {
                    node.setAttribute(attrName, attrValue);
                }
            }
            // Text nodes have a null key and get their whole text replaced.
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                textNode.clearData();
                textNode.appendData(attrValue);
            }
        }
    }

    /**
     * 从模板定义中查找模板元素
     */
    private TmlElement createTemplateView(Element element, String source) {
        // Returns null for anything that is not a TmlElement. Otherwise it returns a new element
        // built from the given source by getTemplateUI.
        TmlElement el = null;
        if (element instanceof TmlElement) {
            el = ((TmlElement) element).getTemplateUI(source, 0);
        }
        return el;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position < 0 || position >= items.size()) return false;
        // Section rows cannot be clicked, and positions outside items are disabled.
        return items.get(position).getType() == TYPE_SECTION ? false : super.isEnabled(position);
    }

    private Element getTemplateElement(int templateId) {
        return templateElements.get(templateId);
    }

    private String getTemplateSource(int templateId) {
        return templateSources.get(templateId);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row's template key, so heads, sections and each row template get
        // views of their own kind.
        return position < items.size() ? items.get(position).getType() : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One type per template plus one. With no templates it is the base count plus one.
        return templateElements.size() > 0 ? templateElements.size() + 1 : super.getViewTypeCount() + 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = items.get(position);
        V8Object item = listItem.getData();
        int itemNumber = getItemNumber(position);
        /*
         * 按长度降序排序，避免短键替换长键的前缀
         */
        String[] keys = null;
        // keys stays null for heads, whose data is null. applyBindings then leaves the text
        // unreplaced.
        if (item != null) {
            keys = item.getKeys();
            if (keys.length > 1) {
                Arrays.sort(keys, new KeyLengthComparator());
            }
        }
        Box box = null;
        // A recycled Box carries its itemBindings index as its tag. The range check matters after
        // clear() empties itemBindings: a stale tag then fails the check and the view is built
        // again. createListItemView sets no tag, so head views take the build path.
        if ((convertView instanceof Box) && convertView.getTag() != null) {
            int index = (int) convertView.getTag();
            if (index >= 0 && index < itemBindings.size()) {
                applyBindings(itemBindings.get(index), keys, item, position);
                box = (Box) convertView;
            }
        }
        TmlElement rawElement = null;
        if (box == null) {
            Element templateElement = getTemplateElement(listItem.getType());
            // Heads reuse their own template element instead of a clone, so each head has a single
            // view.
            if (listItem.getType() <= TYPE_PINNED_HEADER) {
                //列表头
                rawElement = (TmlElement) listItem.getElement();
                box = createListItemView(rawElement);
            } else {
                //应用模板定义
                rawElement = createTemplateView(templateElement, getTemplateSource(listItem.getType()));
                // For a new row view, the template is cloned from its source, its placeholders are
                // collected and filled, and the bindings are kept at an index stored in the box
                // tag for later reuse.
                ArrayList<PlaceholderBinding> list = new ArrayList<>();
                collectPlaceholders(rawElement, list);
                applyBindings(list, keys, item, position);
                itemBindings.add(list);
                box = rawElement.getRenderable();
                box.setTag(itemBindings.size() - 1);
                // With customLayout set, the template's own layout params are left alone.
                if (!customLayout) {
                    box.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // The draw event fires on every getView call, fresh or recycled, with the item number and
        // the live data. Released data is skipped.
        if (item != null && !item.isReleased()) {
            rootElement.onDrawListItem("draw", itemNumber, item, -1);
        }

        // Text, label and image sizes may change with new data, so each of them is asked to lay
        // out again.
        requestImagesLayout(box.getElement());

        return box;
    }

    /**
     * 创建自定义列表项
     */
    private Box createListItemView(final TmlElement element) {
        final Box box = element.getRenderable();
        box.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Children are attached once the posted runnable runs. When every head's children have a
        // parent, headerAttached stops further passes until clearItems resets it.
        box.post(new Runnable() {
            @Override
            public void run() {
                /*将尚未附加的子元素附加到当前box*/
                if (!headerAttached) {
                    List<Node> nodes = element.getChildNodes();
                    for (Node node : nodes) {
                        if (node instanceof TmlElement) {
                            TmlElement childElement = (TmlElement) node;
                            Box viewGroup = childElement.getRenderable();
                            if (viewGroup.getParent() == null)
                                childElement.attachTo(box);
                        }
                    }
                    headerAttached = allHeadsAttached();
                }
            }
        });
        
        return box;
    }

    /**
     * True only if every TmlElement child of every head template has a parent view. Non-head
     * templates are skipped.
     */
    private boolean allHeadsAttached() {
        for (int i = 0; i < templateElements.size(); i++) {
            if (templateElements.keyAt(i) > TYPE_PINNED_HEADER) continue;
            List<Node> nodes = templateElements.valueAt(i).getChildNodes();
            if (nodes == null) continue;
            for (Node node : nodes) {
                if (node instanceof TmlElement && ((TmlElement) node).getRenderable().getParent() == null)
                    return false;
            }
        }
        return true;
    }

    /**
     * 重新布局图片、文本和标签元素
     */
    private void requestImagesLayout(TmlElement element) {
        // Collects the img, text and label elements below the row root and requests a layout on
        // each renderable.
        List<Element> elements = element.getElementsByTagName("img");
        elements.addAll(element.getElementsByTagName("text"));
        elements.addAll(element.getElementsByTagName("label"));
        for (Object obj : elements) {
            if (obj instanceof TmlElement) {
                ((TmlElement) obj).getRenderable().requestLayout();
            }
        }
        elements.clear();
    }

    /**
     * 清除所有模板实例
     */
    private void clearItems() {
        // Releases each row's V8 data if it is still live. Element removal applies only to rows
        // whose type is 0 or above and has a template: the element is removed from that template
        // and released.
        for (ListItem listItem : items) {
            if (listItem.getData() != null && !listItem.getData().isReleased()) {
                listItem.getData().release();
            }
            Element element = listItem.getElement();
            if (element instanceof TmlElement) {
                if (templateElements.get(listItem.getType()) != null && listItem.getType() >= TYPE_SECTION) {
                    templateElements.get(listItem.getType()).removeChild(element);
                    ((TmlElement) element).release();
                }
            }
        }
        items.clear();
        // The section twins held for the pinned header are released separately from the row twins.
        for (V8Object obj : sectionObjects) {
            if (obj != null && !obj.isReleased()) {
                obj.release();
            }
        }
        sectionObjects.clear();
        sideBarLetters.clear();
        // Lets createListItemView attach head children again after the next rebuild.
        headerAttached = false;
    }

    @Override
    public void clear() {
        // Removes the children of every template element, heads included. Each binding's node
        // reference is dropped before the binding lists are cleared.
        for (int i = 0; i < templateElements.size(); i++) {
            ((TmlElement) templateElements.valueAt(i)).removeChildren();
        }
        for (int i = 0; i < itemBindings.size(); i++) {
            ArrayList<PlaceholderBinding> bindings = itemBindings.get(i);
            if (bindings != null) {
                for (int k = 0; k < bindings.size(); k++) {
                    bindings.get(k).node = null;
                }
                bindings.clear();
            }
        }
        itemBindings.clear();
        clearItems();
        // Zero after clearItems.
        itemCount = items.size();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(V8Array array) {
        // Without any template, the call does nothing.
        if (templateElements.size() == 0)
            return;
        // Existing rows and their V8 data go first. itemBindings is kept, so recycled views still
        // find their bindings.
        clearItems();
        Document document = rootElement.getOwnerDocument();
        if (document instanceof TmlDocument) {
            ((TmlDocument) document).clearJSElement();
        }
        // Heads go first, then data rows. In section mode each array element is a group object
        // with a section object and a data array. Groups with an empty or missing data array add
        // no rows.
        buildItems();
        if (hasSections) {
            for (int i = 0, length = array.length(); i < length; i++) {
                V8Object group = (V8Object) array.get(i);
                V8Array groupArray = group != null ? group.getArray("data") : null;
                if (groupArray != null && groupArray.length() > 0) {
                    addSection(group);
                    for (int j = 0; j < groupArray.length(); j++) {
                        V8Object item = (V8Object) groupArray.get(j);
                        addItem(item, -1);
                    }
                }
                if (groupArray != null) groupArray.release();
                // Each group and its data array are released after use.
                if (group != null) group.release();
            }
        } else {
            for (int i = 0, length = array.length(); i < length; i++) {
                V8Object item = (V8Object) array.get(i);
                addItem(item, -1);
            }
        }
        // The passed array is released here, as each group and item is.
        array.release();
        itemCount = items.size();
        // The side bar letters were gathered from section keys while the sections were added.
        listView.setBarChars(sideBarLetters);
        notifyDataSetChanged();
    }

    /**
     * 添加分组
     */
    private void addSection(V8Object group) {
        // Counts the group's data rows itself; with none, no section row is added.
        V8Array groupArray = group != null ? group.getArray("data") : null;
        int childCount = groupArray != null ? groupArray.length() : 0;
        if (groupArray != null) groupArray.release();
        if (childCount <= 0)
            return;
        // Two twins of the section object are kept. One is the row's data and is released with the
        // row; the other goes to sectionObjects for building pinned headers by section index. The
        // original handle is then released.
        V8Object section = group.getObject("section");
        ListItem listItem = new ListItem();
        listItem
                .setElement(null)
                .setKey(getSectionKey(section, TYPE_SECTION))
                .setData(section.twin())
                .setType(TYPE_SECTION)
                .setChildCount(childCount);
        items.add(listItem);
        sectionObjects.add(section.twin());
        section.release();
    }

    /**
     * 获取分组key
     */
    private String getSectionKey(V8Object section, int type) {
        // The key starts as '#'. A field named key gives the first letters of its value and ends
        // the search. For any other field, the section template is searched for elements whose
        // value attribute contains both '#' and the field name. A match uses that field's first
        // letters, and a later matching field overrides an earlier one.
        Element element = getTemplateElement(type);
        CharacterParser characterParser = CharacterParser.getInstance();
        String key = "#";
        for (String id : section.getKeys()) {
            if (id.equals("key")) {
                key = characterParser.getFirstLetters(section.get(id).toString());
                break;
            }
            List<Element> elements = element.getElementsByAttributeName("value");
            for (Object obj : elements) {
                if (!(obj instanceof Element))
                    continue;
                Element el = (Element) obj;
                String value = el.getAttribute("value");
                if (value.contains("#") && value.contains(id)) {
                    key = characterParser.getFirstLetters(section.get(id).toString());
                    break;
                }
            }
        }
        // The LinkedHashSet keeps first-seen order and drops repeated letters, so the side bar
        // lists each key once, in section order.
        sideBarLetters.add(key);
        return key;
    }

    /**
     * 根据v8Object里面的templateType找相应的templateId
     */
    private int findTemplateType(String templateType) {
        // The literal text undefined means no type. Otherwise the first template whose
        // templateType attribute equals the value, ignoring case, gives its key.
        if (templateType.equalsIgnoreCase("undefined")) return -1;
        for (int i = 0; i < templateElements.size(); i++) {
            Element element = templateElements.valueAt(i);
            if (element != null) {
                String value = element.getAttribute("templateType");
                if (TextUtils.isEmpty(value)) continue;
                if (value.equalsIgnoreCase(templateType)) {
                    int templateId = templateElements.keyAt(i);
                    return templateId;
                }
            }
        }
        return -1;
    }

    /**
     * 添加项至列表,当index ==-1表示添加至末尾
     */
    private void addItem(V8Object item, int index) {
        if (item == null || templateElements.size() == 0) {
            return;
        }
        // Only keys above 1 replace the default, so rows with no type, an unknown type or a
        // non-positive match use template 1.
        int templateId = 1;
        Object templateType = item.get("templateType");
        if (templateType != null && templateType != V8.getUndefined()) {
            int temp = findTemplateType(templateType.toString());
            if (temp > 1) {
                templateId = temp;
            }
        }
        ListItem listItem = new ListItem();
        listItem
                .setElement(null)
                .setData(item.twin())
                .setType(templateId);//默认为1
        // -1 or any index outside items appends the row at the end.
        if (index >= 0 && index < items.size()) {
            items.add(index, listItem);
        } else {
            items.add(listItem);
        }
        // The row keeps a twin, so the caller's handle is released here and must not be used
        // afterwards.
        item.release();
    }


    /**
     * 查找group索引
     */
    private int findSectionIndex(String id) {
        // Returns the items position of the section row whose data id equals id, or -1.
        if (id == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            ListItem listItem = items.get(i);
            if (listItem.getType() != TYPE_SECTION) continue;
            if (id.equals(listItem.getData().get("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取以section开始的位置
     */
    public int getSectionIndex(int position) {
        // Counts the section rows up to and including position and subtracts one. This gives the
        // zero-based index of the section the row belongs to, or -1 before the first section.
        // Example: with sections at 1 and 4, position 5 gives 2 - 1 = 1.
        int index = -1;
        if (position < 0 || position >= items.size()) return index;
        for (int i = 0; i <= position; i++) {
            ListItem listItem = items.get(i);
            if (listItem.getType() == TYPE_SECTION) {
                index++;
            }
        }
        return index;
    }

    /**
     * 获取以section开始的实际位置的偏移
     */
    private int getOffsetInSection(int position) {
        // Scans back to the nearest section row and counts the rows in between, so the first row
        // under a section is 0 and the section row itself gives -1. Example: with a section at 4,
        // position 6 gives 6 - 4 - 1 = 1.
        if (position < 0 || position >= items.size()) return -1;
        for (int i = position; i >= 0; i--) {
            ListItem listItem = items.get(i);
            if (listItem.getType() == TYPE_SECTION) {
                return position - i - 1;
            }
        }
        return -1;
    }

    /**
     * 实际显示的item序列
     */
    private int getItemNumber(int position) {
        // Counts the data rows up to and including position, minus one, giving the zero-based data
        // row number. Heads give -1, and a section row gives the number of the last data row
        // before it. Example: for [head, section, row, row], position 3 gives 1.
        int index = -1;
        if (position < 0 || position >= items.size()) return index;
        for (int i = 0; i <= position; i++) {
            ListItem listItem = items.get(i);
            if (listItem.getType() >= TYPE_ITEM) {
                index++;
            }
        }
        return index;
    }

    /**
     * 根据item索引获取实际item位置
     */
    private int getPositionOfItem(int number) {
        // Inverse of getItemNumber: walks items counting data rows until it reaches the number-th
        // one and returns its position, or -1 if there are not that many.
        int position = -1;
        if (number < 0 || number > items.size()) return position;
        position = 0;
        int index = -1;
        while (position < items.size()) {
            ListItem listItem = items.get(position);
            if (listItem.getType() >= TYPE_ITEM) {
                index++;
                if (index == number)
                    break;
            }
            position++;
        }
        if (index != number) {
            position = -1;
        }
        return position;
    }

    @Override
    public void updateItems(V8Array array) {
        if (templateElements.size() == 0) return;
        // In section mode each group is merged by its section id. An unknown id appends a new
        // section and its rows at the end. A known id inserts the rows right after that section's
        // current children.
        if (hasSections) {
            for (int i = 0, length = array.length(); i < length; i++) {
                V8Object group = (V8Object) array.get(i);
                V8Object sectionObject = group.getObject("section");
                String id = sectionObject.getString("id");
                sectionObject.release();
                V8Array groupArray = group.getArray("data");
                if (groupArray == null || groupArray.length() <= 0) {
                    if (groupArray != null) groupArray.release();
                    group.release();
                    continue;
                }
                int index = findSectionIndex(id);
                if (index == -1) {
                    //添加分组
                    addSection(group);
                    for (int j = 0; j < groupArray.length(); j++) {
                        V8Object item = (V8Object) groupArray.get(j);
                        addItem(item, -1);
                    }
                } else {
                    //老分组，直接从后面添加
                    int startIndex = index + items.get(index).getChildCount() + 1;
                    if (startIndex <= items.size()) {
                        for (int j = 0; j < groupArray.length(); j++) {
                            V8Object item = (V8Object) groupArray.get(j);
                            addItem(item, startIndex + j);
                        }
                        // Tells ListItem.addChildCount the section position and how many rows were
                        // added.
                        ListItem.addChildCount(items, index, groupArray.length());
                    }
                }
                groupArray.release();
                group.release();
            }
        } else {
            for (int i = 0, length = array.length(); i < length; i++) {
                V8Object item = (V8Object) array.get(i);
                addItem(item, -1);
            }
        }
        array.release();
        // Notifies the view and refreshes the side bar only when the row count changed.
        if (itemCount != items.size()) {
            itemCount = items.size();
            listView.setBarChars(sideBarLetters);
            notifyDataSetChanged();
        }
    }

    @Override
    public void insertItems(V8Array array, int index) {
        if (templateElements.size() == 0 || array == null || array.length() <= 0) return;
        // index is a data row number, not an items position. getPositionOfItem maps it, and the
        // new rows go before that row in array order. A number with no data row behind it, such as
        // the current data row count, inserts nothing.
        if (index < 0 || index > items.size()) return;
        int positionInItems = getPositionOfItem(index);
        if (positionInItems >= 0) {
            int size = items.size();
            for (int i = 0; i < array.length(); i++) {
                V8Object item = (V8Object) array.get(i);
                addItem(item, positionInItems + i);
            }
            // The number of rows actually added is measured by the size difference, since addItem
            // skips null elements.
            ListItem.addChildCount(items, positionInItems, items.size() - size);
        }
        if (itemCount != items.size()) {
            itemCount = items.size();
            notifyDataSetChanged();
        }

    }

    /**
     * 替换占位符
     */
    private String replacePlaceholder(String template, Object id, Object value) {
        String result = template;
        String newValue = String.valueOf(value);
        // Numbers from V8 arrive as Double, so a trailing '.0' is stripped: 3.0 becomes '3'. The
        // placeholder '#' + id is used as a regex pattern here.
        if (value instanceof Double) {
            if (newValue.endsWith(".0")) {
                newValue = newValue.replace(".0", "");
            }
            result = result.replaceAll("#" + id, newValue);
        } else if (value instanceof V8Array || value instanceof V8Object) {
            // For an object or array value, the text after the placeholder is read as an access
            // path. If it starts with '.' or '[', the scan goes on to the next double quote.
            // Example: value="#user.name" gives the suffix .name.
            String key = id.toString();
            int offset = result.indexOf("#" + key) + key.length() + 1;
            char ch = result.charAt(offset);
            if (ch == '.' || ch == '[') {
                //向后扫描至引号
                while (ch != '"') {
                    offset += 1;
                    ch = result.charAt(offset);
                }
            }
            String subString = result.substring(result.indexOf("#" + key), offset);
            String suffix = subString.replaceAll("#" + id, "");
            TmlDocument document = (TmlDocument) rootElement.getOwnerDocument();
            // The value is bound to the V8 global foo and the path is evaluated as script. The
            // whole '#key...' text is replaced by the result, and any further occurrence is
            // handled by recursion.
            document.getV8().add("foo", ((V8Object) value));
            try {
                newValue = document.getV8().executeStringScript("foo" + suffix);
                result = result.replace(subString, newValue);
                if (result.contains("#" + key)) {
                    result = replacePlaceholder(result, id, value);
                }
            } catch (Exception ex) {
                // A failed evaluation only logs a warning and returns the text replaced so far.
                TinyLog.w("ListAdapter", ex.getMessage());
            }
        } else {
            // quoteReplacement keeps '$' and '\' in the value literal.
            result = result.replaceAll("#" + id, Matcher.quoteReplacement(newValue));
        }
        return result;
    }

    @Override
    public void removeItemById(String id) {
        // Only rows with an element can match. addItem and addSection give their rows none, so
        // here this reaches list heads. The first match is released and removed.
        for (int i = 0; i < items.size(); i++) {
            ListItem listItem = items.get(i);
            if (listItem.getElement() != null) {
                if (id.equals(listItem.getElement().getAttribute("id"))) {
                    ((TmlElement) listItem.getElement()).release();
                    items.remove(i);
                    itemCount--;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 删除指定第几项
     */
    @Override
    public void removeItem(int number) {
        // number is a data row number. ListItem.addChildCount is told of the -1 at the row's
        // position before the row is removed, while positions still match.
        int position = getPositionOfItem(number);
        if (position >= 0) {
            ListItem listItem = items.get(position);
            if (listItem.getElement() != null || listItem.getData() != null) {
                if (listItem.getElement() != null) ((TmlElement) listItem.getElement()).release();
                if (listItem.getData() != null && !listItem.getData().isReleased()) listItem.getData().release();
                ListItem.addChildCount(items, position, -1);
                items.remove(position);
                itemCount--;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getPinnedState(int position) {
        int state = 0;
        // Returns 0 for head rows at the top and for out-of-range positions. Despite its name,
        // prevListItem is the row after position. 2 means a data row followed by a section row; 1
        // means anything else.
        if (position < countPinnedHeaders() + 0 || position >= items.size()) return state;
        ListItem listItem = items.get(position);
        ListItem prevListItem;
        if (position < items.size() - 1) {
            prevListItem = items.get(position + 1);
        } else {
            prevListItem = null;
        }
        boolean isSection = listItem.getType() == TYPE_SECTION;
        boolean isNextSection = prevListItem != null && prevListItem.getType() == TYPE_SECTION;
        if (!isSection && isNextSection) {
            state = 2;
        } else {
            state = 1;
        }
        return state;
    }

    /**
     * Number of head templates, which equals the number of head rows buildItems puts at the top of
     * items.
     */
    private int countPinnedHeaders() {
        if (templateElements.size() == 0) return 0;
        int count = 0;
        for (int i = 0; i < templateElements.size(); i++) {
            if (templateElements.keyAt(i) <= TYPE_PINNED_HEADER) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        // The header box keeps its section index in its tag, so a new pinned view is built only
        // when the position maps to another section.
        int index = getSectionIndex(position);
        TinyLog.e("ListAdapter", String.format("configurePinnedHeader:%s", index));
        int _index = -1;
        if ((v.getTag() != null)) {
            _index = (int) v.getTag();
        }
        if (index >= 0 && index < sectionObjects.size() && index != _index) {
            TmlElement element = buildPinnedHeaderView(sectionObjects.get(index));
            if (element != null) {
                TinyLog.i("ListAdapter", String.format("element:%s", element.toTMLString()));
                Box box = element.getRenderable();
                box.setTag(index);
                ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setPinnedHeaderView(box);
            }
        }
    }

    /**
     * Unlike row views, the pinned header is filled by rewriting the section source text and
     * building a new element from it, with keys sorted longest first.
     */
    private TmlElement buildPinnedHeaderView(V8Object object) {
        TmlElement element = null;
        if (object != null && !object.isReleased()) {
            String source = getTemplateSource(0);
            String[] key = object.getKeys();
            /*
             * 按长度降序排序，避免短键替换长键的前缀
             */
            if (key.length > 1) {
                Arrays.sort(key, new KeyLengthComparator());
            }
            for (String id : key) {
                TinyLog.d("ListAdapter", "id:" + id + ",value:" + object.get(id));
                // Only fields that appear in the source are replaced.
                if (source.contains("#" + id)) {
                    source = replacePlaceholder(source, id, object.get(id));
                }
            }
            element = createTemplateView(getTemplateElement(0), source);
        }
        return element;
    }

    @Override
    public void setCustomLayout(boolean customLayout) {
        this.customLayout = customLayout;
    }

    /**
     * Orders by descending string length, and nulls compare equal. Example: name and nameCn sort
     * as nameCn, name.
     */
    private class KeyLengthComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs == null || rhs == null) return 0;
            int lhsKeyLength = lhs.toString().length();
            int rhsKeyLength = rhs.toString().length();
            return rhsKeyLength - lhsKeyLength;
        }
    }

    /**
     * Returns the items index of the first row whose upper-cased key starts with letter, or -1.
     * Only section rows get a key, in addSection.
     */
    public int getPositionForLetter(int letter) {
        for (int i = 0; i < items.size(); i++) {
            String key = items.get(i).getKey();
            if (key != null && key.toUpperCase().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

}
