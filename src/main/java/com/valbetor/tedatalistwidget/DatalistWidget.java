/*
 * Shows a list sorted by pinyin section letter, with a touchable letter side bar, a pinned section
 * header, a search filter and click reporting to the page script. The constructor posts setup that
 * reads the "style" and "cellStyle" params into styleMap, picks a row type, inflates the layout
 * and calls initViews. setParam("data") turns a script array into SortModel rows through one of
 * the filledData overloads. It then sorts them with PinyinComparator and hands them to the
 * SortAdapter. search narrows SourceDateList by name, full pinyin or initials. The row type chosen
 * at start decides both which script fields are read into rows and what a click sends back.
 */
package com.valbetor.tedatalistwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.ui.PinnedHeaderListView;
import cn.valbetor.tiny.ui.embed.Widget;
import cn.valbetor.tiny.util.CharacterParser;
import cn.valbetor.tiny.util.StringUtils;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

public class DatalistWidget extends Widget {
    private static final String TAG = "DatalistWidget";
    private final HashMap<String, String> styleMap = new HashMap<String, String>();
    private final Context context;
    private PinnedHeaderListView sortListView;
    private SortAdapter adapter;
    private CharacterParser characterParser;
    private List<SortModel> SourceDateList;
    private PinyinComparator pinyinComparator;
    /**
     * Keyed by row identity, not equality, so each SortModel finds the exact script object it came
     * from. It is filled only for type 1 lists whose dataType is "obj", and it is cleared on each
     * object-data load.
     */
    private final IdentityHashMap<SortModel, V8Object> qtbV8objs = new IdentityHashMap<SortModel, V8Object>();
    /**
     * Read from the element only when there is no cellStyle param; "obj" makes type 1 clicks
     * return the original script object.
     */
    private String dataType;
    /** This list's SortAdapter row type, chosen from its cellStyle. */
    private int type = 1;


    public DatalistWidget(final Context context, final TmlElement element) {
        super(context, element);
        this.context = context;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(((WidgetElement) element).params.containsKey("style")){
                    String styleParam = ((WidgetElement) element).params.get("style").toString();
                    initParams2(styleMap, styleParam);
                }
                // cellStyle is parsed into the same map after style, so its entries overwrite
                // same-named style keys.
                if(((WidgetElement) element).params.containsKey("cellStyle")){
                    String styleParam = ((WidgetElement) element).params.get("cellStyle").toString();
                    initParams2(styleMap, styleParam);
                    // The bare value "cellStyle1" selects 3 and "cellStyle2" selects 2, and a
                    // "cellStyle:cellStyle3" entry selects 4. Any other cellStyle keeps type 1.
                    if(styleParam.equals("cellStyle1")){
                        type = 3;
                    }else if(styleParam.equals("cellStyle2")){
                        type = 2;
                    }else if(styleMap.containsKey("cellStyle")){
                        String cellStyle = styleMap.get("cellStyle");
                        if(cellStyle.equals("cellStyle3")){
                            type = 4;
                        }
                    }

                }else{
                    type = 1;
                    if(element.getAttribute("dataType")!=null){
                        dataType = element.getAttribute("dataType");
                    }
                }

                // initViews finds the side bar and list by id, so the layout must be inflated into
                // this widget first.
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.datalist, DatalistWidget.this);

                initViews();
            }
        });

    }

    /**
     * Same parsing as the calendar's initParams. For example,
     * "cellStyle:cellStyle3;headerFontSize:14" gives two entries, entries without a colon are
     * dropped and a repeated key keeps its last value.
     */
    public static void initParams2(HashMap<String, String> tempMap, String stateStyle) {
        String[] params = stateStyle.split(";");
        if (params.length > 0) {
            for (String sub : params) {
                String[] m = sub.split(":");
                if (m.length > 1) {
                    tempMap.put(m[0].trim(), m[1].trim());
                }
            }
        }

    }

    private void initViews() {
        // characterParser, adapter and sortListView are set only here, so setParam("data") and
        // search rely on the posted setup having run.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        SideBar sideBar = (SideBar) findViewById(R.id.sidrbar);
        sideBar.setStyleMap(styleMap);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            public void onTouchingLetterChanged(String s) {
                // The touched letter's first character is looked up as a section, and -1 means no
                // row has that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });

        sortListView = (PinnedHeaderListView) findViewById(R.id.country_lvcountry);


        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = null;
                if(type == 1){
                    if(dataType!=null && dataType.equals("obj")){

                        // A row with a live script object is sent back as that object and the
                        // handler returns. A missing or released object falls through to sending
                        // the name string.
                        V8Object rowObj = qtbV8objs.get(adapter.getItem(position));
                        if(rowObj!=null && !rowObj.isReleased()){
                            V8Array v8Array = new V8Array(((TmlDocument) element.getOwnerDocument()).getV8());
                            v8Array.push(rowObj);
                            element.onSelect(v8Array);
                            v8Array.release();
                            return ;
                        }
                    }
                    str = ((SortModel) adapter.getItem(position)).getName();
                }else if(type == 2){
                    String  temp = (((SortModel) adapter.getItem(position)).getImgSrc());
                    String temp01 = (((SortModel) adapter.getItem(position)).getCustName());
                    String temp02 = (((SortModel) adapter.getItem(position)).getCustNameType());
                    String temp03 = (((SortModel) adapter.getItem(position)).getCustPhone());
                    String temp04 = (((SortModel) adapter.getItem(position)).getCustPhoneType());
                    // The row fields map back to their script names: custName to mainMsg,
                    // custNameType to mainDes, custPhone to subMsg and custPhoneType to subDes.
                    // Type 3 omits subDes, and type 4 uses name and mobile instead.
                    str = "{\"imgSrc\":\"" + StringUtils.escapeJson(temp) + "\",\"mainMsg\":\"" + StringUtils.escapeJson(temp01) + "\",\"mainDes\":\"" + StringUtils.escapeJson(temp02) + "\",\"subMsg\":\"" + StringUtils.escapeJson(temp03) + "\",\"subDes\":\"" + StringUtils.escapeJson(temp04) + "\"}";
                }else if(type == 3){
                    String temp = (((SortModel) adapter.getItem(position)).getImgSrc());
                    String temp01 = (((SortModel) adapter.getItem(position)).getCustName());
                    String temp02 = (((SortModel) adapter.getItem(position)).getCustNameType());
                    String temp03 = (((SortModel) adapter.getItem(position)).getCustPhone());
                    str = "{\"imgSrc\":\"" + StringUtils.escapeJson(temp) + "\",\"mainMsg\":\"" + StringUtils.escapeJson(temp01) + "\",\"mainDes\":\"" + StringUtils.escapeJson(temp02) + "\",\"subMsg\":\"" + StringUtils.escapeJson(temp03) + "\"}";
                }else if(type == 4){
                    String personName = (((SortModel) adapter.getItem(position)).getName());
                    String  imgSrc = (((SortModel) adapter.getItem(position)).getImgSrc());
                    String mainMsg = (((SortModel) adapter.getItem(position)).getCustName());
                    String mobile = (((SortModel) adapter.getItem(position)).getCustPhone());
                    str = "{\"name\":\"" + StringUtils.escapeJson(personName) + "\",\"imgSrc\":\"" + StringUtils.escapeJson(imgSrc) + "\",\"mainMsg\":\"" + StringUtils.escapeJson(mainMsg)  + "\",\"mobile\":\"" + StringUtils.escapeJson(mobile) +"\"}";
                }

                // Every non-object click sends a one-element array holding the string built above,
                // and the array is released once onSelect returns.
                V8Array v8Array = new V8Array(((TmlDocument) element.getOwnerDocument()).getV8());
                v8Array.push(str);
                element.onSelect(v8Array);
                v8Array.release();
            }
        });

        // The adapter gets whatever SourceDateList holds at this point, which may be null. Later
        // lists reach it through updateListView.
        adapter = new SortAdapter(context, SourceDateList,styleMap);
        // The adapter uses the same type as the click handler, so a row's layout matches the JSON
        // fields that a click sends.
        adapter.type = type;
        sortListView.setAdapter(adapter);
        sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Passing the first visible position lets the pinned header show the section of
                // the row at the top.
                if (view instanceof PinnedHeaderListView) {
                    ((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
                }
            }
        });
        // The header is inflated against the list for its layout params but not attached, and
        // setPinnedHeaderView takes it at the end.
        View convertView = LayoutInflater.from(context).inflate(R.layout.datalist_item_header, sortListView, false);
        TextView textView = (TextView) convertView.findViewById(R.id.catalog);
        if(styleMap.containsKey("headerBackgroundColor")){
            String color = styleMap.get("headerBackgroundColor");
            textView.setBackgroundColor(Color.parseColor(color));
        }
        if(styleMap.containsKey("headerFontColor")){
            String color = styleMap.get("headerFontColor");
            textView.setTextColor(Color.parseColor(color));
        }
        if(styleMap.containsKey("headerFontSize")){
            String size = styleMap.get("headerFontSize");
            // headerFontSize must be an integer string, or parseInt throws. TextView.setTextSize
            // reads the number in sp.
            textView.setTextSize(Integer.parseInt(size));
        }
        if(styleMap.containsKey("headerFontStyle")){
            String tFontStyle = styleMap.get("headerFontStyle");
            if ("bold".equalsIgnoreCase(tFontStyle)) {
                textView.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            }
        }
        sortListView.setPinnedHeaderView(convertView);


    }


    /**
     * Each string becomes a row named by itself. Its section is the uppercased first pinyin
     * character, so pinyin starting with "z" files under "Z", while an empty or non-letter start
     * files under "#".
     */
    private List<SortModel> filledData(String[] date) {
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < date.length; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(date[i]);
            String pinyin = characterParser.getSelling(date[i]);
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            mSortList.add(sortModel);
        }
        return mSortList;

    }

    /**
     * The raw imgSrc resolved against the document's base URI. On a URISyntaxException the raw
     * value is kept.
     */
    private String resolveImgSrc(String imgSrc) {
        try {
            return element.getContext().getResourceUrl(element.getOwnerDocument().getBaseURI(),
                    new URI(imgSrc)).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return imgSrc;
        }
    }

    private List<SortModel> filledData(V8Object[] data) {
        List<SortModel> mSortList = new ArrayList<SortModel>();
        // Clearing first keeps identity entries only for the rows being built now.
        qtbV8objs.clear();

        for (int i = 0; i < data.length; i++) {
            String imgSrc = null;
            String custName = null;
            String custNameType = null;
            String custPhone = null;
            String custPhoneType = null;
            String custGroup = null;
            SortModel sortModel = new SortModel();
            V8Object o = data[i];
            // Object rows in type 1 obj mode read only "name", which is set as both the row name
            // and custName, so search and sectioning see the same text.
            if(type == 1 && dataType!=null && dataType.equals("obj")){
                qtbV8objs.put(sortModel, o);
                if (o.contains("name")) {
                    custName = o.getString("name");
                    sortModel.setName(custName);

                }
            }else if(type == 4){
                if (o.contains("name")) {
                    sortModel.setName(o.getString("name"));

                }
                if (o.contains("imgSrc")) {
                    imgSrc = resolveImgSrc(o.getString("imgSrc"));
                }
                if (o.contains("mainMsg")) {
                    custName = o.getString("mainMsg");
                }
                if (o.contains("mobile")) {
                    custPhone = o.getString("mobile");
                }
                if(o.contains("group")){
                    custGroup = o.getString("group");
                }
            }else{
                if (o.contains("imgSrc")) {
                    imgSrc = resolveImgSrc(o.getString("imgSrc"));
                }
                if (o.contains("mainMsg")) {
                    custName = o.getString("mainMsg");
                }
                if (o.contains("mainDes")) {
                    custNameType = o.getString("mainDes");
                }
                if (o.contains("subMsg")) {
                    custPhone = o.getString("subMsg");
                }
                if (o.contains("subDes")) {
                    custPhoneType = o.getString("subDes");
                }

            }
            sortModel.setImgSrc(imgSrc);
            sortModel.setCustName(custName);
            sortModel.setCustNameType(custNameType);
            sortModel.setCustPhone(custPhone);
            sortModel.setCustPhoneType(custPhoneType);
            sortModel.custGroup = custGroup;
            if(type == 4){
                // A non-empty group becomes the section key as given, even when it is longer than
                // one character, and PinyinComparator places such keys ahead of single letters.
                if(custGroup!=null &&(!"".equals(custGroup))){
                    sortModel.setSortLetters(custGroup);
                }else{
                    // Without a group, type 4 sections by the pinyin of mainMsg, not of name.
                    String pinyin = characterParser.getSelling(custName);
                    String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
                    if (sortString.matches("[A-Z]")) {
                        sortModel.setSortLetters(sortString.toUpperCase());
                    } else {
                        sortModel.setSortLetters("#");
                    }
                }
            }else{
                String pinyin = characterParser.getSelling(custName);
                String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    sortModel.setSortLetters(sortString.toUpperCase());
                } else {
                    sortModel.setSortLetters("#");
                }
            }
            mSortList.add(sortModel);
        }
        return mSortList;

    }

    private void filterData(String filterStr) {
        // Nothing happens before any data has arrived.
        if(SourceDateList!=null){
            List<SortModel> filterDateList = new ArrayList<SortModel>();

            // An empty filter reuses SourceDateList itself, so the sort below reorders the full
            // list in place.
            if (TextUtils.isEmpty(filterStr)) {
                filterDateList = SourceDateList;
            } else {
                filterDateList.clear();
                for (SortModel sortModel : SourceDateList) {
                    // Plain-name rows (type 1) have no custName; their name is matched.
                    String name = sortModel.getCustName() != null ? sortModel.getCustName() : sortModel.getName() != null ? sortModel.getName() : "";
                    String pingyin = characterParser.getSelling(name);
                    String firstPingyin = characterParser.getFirstLetters(name);
                    // A row matches when its name contains the filter, ignoring case, or when its
                    // full pinyin or its initials start with it.
                    if (name.toUpperCase().contains(filterStr.toUpperCase())
                            ||pingyin.toUpperCase().startsWith(filterStr.toUpperCase())
                            ||firstPingyin.toUpperCase().startsWith(filterStr.toUpperCase())) {
                        filterDateList.add(sortModel);
                    }
                }
            }
            Collections.sort(filterDateList, pinyinComparator);
            adapter.updateListView(filterDateList);
        }

    }

    @Override
    public void setParam(String name, Object value) {
        super.setParam(name, value);
        if ("data".equals(name)) {
            if (value instanceof V8Array) {
                int len = ((V8Array) value).length();
                if (len > 0) {
                    // The first element decides the form of the whole array. After an object
                    // first, every element is cast to V8Object, so a later non-object throws
                    // ClassCastException.
                    if (((V8Array) value).get(0) instanceof V8Object) {
                        V8Object[] data = new V8Object[len];
                        for (int i = 0; i < data.length; i++) {
                            data[i] = (V8Object) ((V8Array) value).get(i);
                        }
                        SourceDateList = filledData(data);
                    }else{
                        // In string mode each element's toString is used as the row name.
                        String[] data = new String[len];
                        for (int i = 0; i < data.length; i++) {
                            data[i] = ((V8Array) value).get(i).toString();
                        }
                        SourceDateList = filledData(data);
                    }

                    // Sorting puts rows with the same section letter next to each other for the
                    // side bar and the pinned header.
                    Collections.sort(SourceDateList, pinyinComparator);
                    adapter.updateListView(SourceDateList);
                } else {
                    // An empty array empties the existing list in place, or installs a new empty
                    // one, so the adapter shows no rows.
                    if(SourceDateList!=null){
                        SourceDateList.clear();
                        adapter.updateListView(SourceDateList);
                    }else{

                        SourceDateList = new ArrayList<SortModel>();
                        adapter.updateListView(SourceDateList);
                    }


                }

            }
        }
    }

    public void search(String string) {
        TinyLog.d(TAG, "search:" + string);
        filterData(string);
    }

    /** Script's el.search(key) filters the list. */
    @Override
    public void search(Object key, V8Function... onSearched) {
        search(String.valueOf(key));
    }

}
