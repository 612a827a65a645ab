/*
 * Builds a swipeable pager from a TML element by treating its first "template" child as the layout
 * of one page. Each item of the array given to setData becomes a new page tree built from that
 * template, with "#key" placeholders in attributes and text replaced by the item's values. Each
 * tree is wrapped in a PagerFragment and served by the inner adapter. The pager and adapter are
 * created in a runnable posted to handler, so setData, setParam and setPage depend on that
 * runnable having run. fragmentList, _fragmentList and mViewHolders are rebuilt together and share
 * the same page index.
 */
package com.valbetor.tepagingwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.TextNode;
import cn.valbetor.tiny.tml.dom.impl.TemplateElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.AutoScrollViewPager;
import cn.valbetor.tiny.ui.adapter.SmartFragmentStatePagerAdapter;
import cn.valbetor.tiny.ui.embed.Widget;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class YHTAutofitPagerWidget extends Widget {

    private static final String TAG = "PagerWidget";
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    private int ID = 998;
    /**
     * Holds the index last reported by onPageSelected.
     */
    private int currentPage = 0;
    SectionsPagerAdapter mSectionsPagerAdapter;
    AutoScrollViewPager mViewPager;
    /**
     * A twin handle of the array last passed to setData, owned by this widget and released when
     * the next array arrives.
     */
    private V8Array data;
    /**
     * First "template" child of the element; page trees are built from its TML, and old ones are
     * removed from it as children in setData.
     */
    private TmlElement templateElement;
    private String templateTml = null;
    /**
     * Root element of each page, in page order; its size is the adapter's page count.
     */
    private List<TmlElement> fragmentList = new ArrayList<TmlElement>();
    /**
     * Prebuilt fragments, index-aligned with fragmentList and returned as they are by the adapter.
     */
    private List<PagerFragment> _fragmentList = new ArrayList<PagerFragment>();
    /**
     * Full-size layout for the pager. setParam uses its own local params with side margins instead
     * of changing this one.
     */
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    //屏幕定位上一次值
    private int lastValue = -1;
    //是否滚动中
    private boolean isScrolling = false;
    //滑动的方向
    private int orientation = VERTICAL;
    /**
     * Kept as a string and parsed on every getPageWidth call; "1" means each page fills the pager.
     */
    private String pagewidthScale = "1";
    /**
     * Empty means no page transformer; otherwise parsed as the float passed to MyTransformation1.
     */
    private String pageTrans = "";
    private Context context;

    @SuppressLint("NewApi")
    public YHTAutofitPagerWidget(final Context context, final TmlElement element) {
        super(context, element);
        this.element = element;
        this.context = context;
        // Turns off child clipping and uses a software layer, so the pager's pages can draw
        // outside the widget's bounds; setParam switches both back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.setClipChildren(false);
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        fragmentList = new ArrayList<TmlElement>();
        // Everything below runs later on the handler's thread, so mViewPager and
        // mSectionsPagerAdapter stay null until then.
        handler.post(new Runnable() {
            public void run() {
                List template = element.getElementsByTagName("template");
                int length = template.size();
                if (length > 0) {
                    // Only the first template is used; its TML string is taken once and reused for
                    // every page built in setData.
                    templateElement = (TmlElement) template.get(0);
                    templateTml = templateElement.toTMLString();
                }
                mViewPager = new AutoScrollViewPager(context);
                FragmentManager fm = null;
                // Context must be an Activity. Pages go into the child fragment manager of the
                // fragment at TinyConfig.FRAGMENT_ID when it exists and the API is 17 or newer,
                // where child managers exist; otherwise the activity's or that fragment's own
                // manager is used.
                Fragment parentFragment = ((Activity) context).getFragmentManager().findFragmentById(TinyConfig.FRAGMENT_ID);
                if (parentFragment == null) {
                    fm = ((Activity) context).getFragmentManager();
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        fm = parentFragment.getChildFragmentManager();
                    } else {
                        fm = parentFragment.getFragmentManager();
                    }
                }
                mSectionsPagerAdapter = new SectionsPagerAdapter(fm);
                // Fragment transactions find their container by view id, so the pager gets an id
                // from 0 to 999.
                mViewPager.setId((int) (Math.random() * 1000.0D));
                // With a limit of 999 on each side, pages already created are kept rather than
                // destroyed while swiping.
                mViewPager.setOffscreenPageLimit(999);
                mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mViewPager.setLayoutParams(params);
                if (element.getAttribute("pageMargin") != null) {
                    String pageMargin = element.getAttribute("pageMargin");
                    System.out.println("pageMargin==" + pageMargin);
                    if (!TextUtils.isEmpty(pageMargin)) {
                        // The margin is in dp; for example 10 at density 2.0 becomes 20 px between
                        // pages.
                        int margin = Integer.parseInt(pageMargin);
                        mViewPager.setPageMargin(dip2px(getContext(), margin));
                    }
                }
                if (element.getAttribute("time") != null) {
                    try {
                        // The value is in seconds, so "5" gives 5000 ms. A non-number falls back
                        // to 3000 ms, and an empty value leaves the pager's interval as it was.
                        // Auto-scroll starts in every case where the attribute exists.
                        String time = element.getAttribute("time");
                        if (!TextUtils.isEmpty(time)) {
                            int t = Integer.parseInt(time);
                            mViewPager.setInterval(t * 1000);
                        }
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                        mViewPager.setInterval(3000);
                    }
                    mViewPager.startAutoScroll();
                }
                if (element.getAttribute("pagewidthScale") != null) {
                    try {
                        // Round-tripping through Float checks the value, so "1" is stored as
                        // "1.0"; a value that fails to parse keeps the default "1".
                        pagewidthScale = String.valueOf(Float.parseFloat(element.getAttribute("pagewidthScale")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (element.getAttribute("pageTrans") != null) {
                    try {
                        pageTrans = element.getAttribute("pageTrans");

                        if (!TextUtils.isEmpty(pageTrans)) {
                            mViewPager.setPageTransformer(false, new MyTransformation1(Float.parseFloat(pageTrans)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // The element is told about the new page before currentPage is updated.
                        element.onpaged(position);
                        currentPage = position;
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Direction is only worked out during a drag. For example, offsets 120
                        // then 80 set HORIZONTAL, 80 then 120 set -1, and equal offsets set 0.
                        // lastValue is updated on every callback, dragging or not.
                        if (isScrolling) {
                            if (lastValue > positionOffsetPixels) {
                                //递减，向右侧滑动
                                orientation = HORIZONTAL;
                            } else if (lastValue < positionOffsetPixels) {
                                orientation = -1;
                            } else if (lastValue == positionOffsetPixels) {
                                orientation = 0;
                            }
                        }
                        lastValue = positionOffsetPixels;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        TinyLog.i(TAG, "onPageScrollStateChanged,state=" + state);
                        // SETTLING and IDLE both clear the flag, so orientation stops changing
                        // once the finger is lifted.
                        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                            isScrolling = true;
                        } else {
                            isScrolling = false;
                        }
                    }
                });
                addView(mViewPager);
                // Touches on the widget are forwarded to the pager. "slideable" is read on every
                // event: "false", in any case, lets parent views intercept touches, and any other
                // value, including none, stops them.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        String attr = element.getAttribute("slideable");
                        if ("false".equalsIgnoreCase(attr))
                            requestDisallowInterceptTouchEvent(false);
                        else
                            requestDisallowInterceptTouchEvent(true);
                        return mViewPager.dispatchTouchEvent(event);
                    }
                });

            }
        });
    }

    /**
     * 设置当前页
     */
    public void setPage(String v) {
        super.setPage(v);
        if (!TextUtils.isEmpty(v)) {

            // A value that is not an integer throws out of setPage before anything is posted.
            final int index = Integer.parseInt(v);
            handler.post(new Runnable() {
                public void run() {
                    // Indexes below 1 become 0, so "-3" selects page 0 and "2" selects page 2. The
                    // null check covers a call made before the setup runnable has created the
                    // pager.
                    int mindex = 0;
                    if (index >= 1) {
                        mindex = index;
                    }
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(mindex);
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public void setParam(String k, Object v) {
        super.setParam(k, v);
        // The value must be a V8Object; the cast is outside the try, so another type throws to the
        // caller.
        V8Object data = (V8Object) v;
        try {
            // Only number "1" applies side padding. It restores clipping, forces pageTrans to "1"
            // and pagewidthScale to "1", and uses LRPadding as a divisor of the width.
            if ("1".equals(data.getString("number"))) {
                int number = data.getInteger("LRPadding");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.setClipChildren(true);
                    this.setLayerType(LAYER_TYPE_NONE, null);
                }
                pageTrans = "1";
                pagewidthScale = "1";
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Each side margin is the width divided by LRPadding; for example, a measured
                // width of 1080 with LRPadding 8 gives 135 px. Before the widget is measured, the
                // screen width is used. LRPadding of zero or less leaves both margins at 0.
                if (this.getMeasuredWidth() > 0) {
                    if (number > 0) {
                        params.leftMargin = this.getMeasuredWidth() / number;
                        params.rightMargin = this.getMeasuredWidth() / number;
                    }
                } else {
                    if (number > 0) {
                        params.leftMargin = getAndroiodScreenProperty() / number;
                        params.rightMargin = getAndroiodScreenProperty() / number;
                    }
                }
                mViewPager.setLayoutParams(params);
            }
            // This runs whether or not number is "1", so any pageTrans already set is applied
            // again. Every exception in this block is printed and ignored.
            if (!TextUtils.isEmpty(pageTrans)) {
                mViewPager.setPageTransformer(false, new MyTransformation1(Float.parseFloat(pageTrans)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the default display's width in pixels.
     */
    public int getAndroiodScreenProperty() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;         // 屏幕宽度（像素）
        float density = dm.density;         // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        return width;
    }

    @Override
    public void setData(V8Array array) {
        // The previous twin is released first; twin() gives this widget its own handle, so the
        // caller can release the array it passed in.
        if (data != null) {
            data.release();
        }
        data = array.twin();

        //先清除已有的
        for (int i = 0; i < fragmentList.size(); i++) {
            // Old pages built from the template are detached from it and released.
            if (fragmentList.get(i) instanceof TemplateElement) {
                TmlElement template = fragmentList.get(i);
                templateElement.removeChild(template);
                template.release();
            }
        }
        // After the old pages are detached, all three index-aligned lists are emptied so the new
        // pages start at index 0.
        fragmentList.clear();
        _fragmentList.clear();
        // Each element captured by the previous holders is released before the holder lists are
        // dropped.
        for (int i = 0; i < mViewHolders.size(); i++) {
            ArrayList<ViewHolder> avh = mViewHolders.get(i);
            if (avh != null) {
                for (int j = 0; j < avh.size(); j++) {
                    Node e = avh.get(j).element;
                    if (e instanceof TmlElement) {
                        ((TmlElement) e).release();
                    }
                }
                avh.clear();

            }
        }
        mViewHolders.clear();
        for (int i = 0; i < data.length(); i++) {
            String temp = templateTml;
            V8Object v = (V8Object) data.get(i);
            // Keys are sorted longest first so that a key which is a prefix of another cannot
            // damage it. With keys "name" and "nameFull", replacing "name" first would turn
            // "#nameFull" into the name value followed by "Full".
            String[] allIds = v.getKeys();
            if (allIds.length > 1)
                Arrays.sort(allIds, new StringLengthComparator());
            // Each item gets a new tree built from the same serialized template, so pages share no
            // nodes.
            TmlElement fmt = templateElement.getTemplateUI(temp, 0);
            ArrayList<ViewHolder> avh = new ArrayList<ViewHolder>();
            fragmentList.add(fmt);
            makeHolderList(fmt, allIds, avh);
            updateDataHolderList(avh, allIds, v);
            mViewHolders.add(avh);
            // The item can be released here because its values have already been copied into the
            // page as strings.
            v.release();
            PagerFragment newInstance = PagerFragment.newInstance(i, fragmentList.get(i));
            _fragmentList.add(newInstance);
        }
        // Because getItemPosition always returns POSITION_NONE, this rebuilds every page, not only
        // the ones that changed.
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    class StringLengthComparator implements Comparator<Object> {
        /**
         * Orders by descending string length. A null on either side compares as equal.
         */
        public int compare(Object a, Object b) {
            if (a == null || b == null)
                return 0;
            return b.toString().length() - a.toString().length();
        }
    }

    /**
     * One place in a page that holds a placeholder. A null key means a text node; otherwise key
     * names the attribute. value keeps the text with its placeholders.
     */
    private class ViewHolder {
        Node element;
        String key;
        String value;
    }

    /**
     * One holder list per page, in page order.
     */
    ArrayList<ArrayList<ViewHolder>> mViewHolders = new ArrayList<ArrayList<ViewHolder>>();

    /**
     * Walks the tree depth first, recording every attribute value and text node that contains "#".
     * allIds is passed down the walk but not read.
     */
    private void makeHolderList(Node element, String[] allIds, ArrayList<ViewHolder> avh) {
        HashMap<String, String> map = element.getAttributes();
        if (map != null) {
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (value != null && value.contains("#")) {
                    ViewHolder vh = new ViewHolder();
                    vh.element = element;
                    vh.key = key;
                    vh.value = entry.getValue();
                    avh.add(vh);
                }
            }
        }
        if (element instanceof TextNode) {
            TextNode tn = (TextNode) element;
            String value = tn.getData();
            if (value != null && value.contains("#")) {
                ViewHolder vh = new ViewHolder();
                vh.element = element;
                vh.key = null;
                vh.value = value;
                avh.add(vh);
            }
        }
        List<Node> children = element.getChildNodes();
        if (children != null) {
            for (int ii = 0; ii < children.size(); ii++) {
                Node ele = children.get(ii);
                makeHolderList(ele, allIds, avh);
            }
        }
    }

    /**
     * For each holder, every key found as "#key" is replaced, so "#price yuan" with price 12
     * becomes "12 yuan". A key whose item value is null leaves its placeholder in place.
     */
    private void updateDataHolderList(ArrayList<ViewHolder> avh, String[] allIds, V8Object item) {
        int cnt = avh.size();
        for (int i = 0; i < cnt; i++) {
            Node element = avh.get(i).element;
            String key = avh.get(i).key;
            String value = avh.get(i).value;
            for (int j = 0; j < allIds.length; j++) {
                // replaceAll reads "#" + key as a regex, so regex characters in a key are
                // interpreted; the item value is quoted and copied as is.
                if (value.contains("#" + allIds[j])) {
                    Object value0 = item.get(allIds[j]);
                    if (value0 != null) {
                        value = value.replaceAll("#" + allIds[j], Matcher.quoteReplacement(value0.toString()));
                    }
                }
            }
            if (key != null) {
                // A new class value makes the element's styles stale, so they are cleared and the
                // document's stylesheet is applied to it again.
                if (key.equals("class")) {
                    element.setAttribute(key, value);
                    if (element instanceof TmlElement) {
                        TmlElement tel = (TmlElement) element;
                        tel.clearAllStyle();
                        ((TmlDocument) element.getOwnerDocument()).applyCSSStyleSheet(tel);
                    }
                } else {
                    element.setAttribute(key, value);
                }
            }
            if (element instanceof TextNode) {
                TextNode tn = (TextNode) element;
                // The text node's whole content is replaced by the substituted string.
                tn.clearData();
                tn.appendData(value);
            }
        }
    }

    public class SectionsPagerAdapter extends SmartFragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment prebuilt in setData instead of creating a new one, so position
            // must be within _fragmentList.
            PagerFragment newInstance = _fragmentList.get(position);
            return newInstance;
        }

        @Override
        public int getCount() {
            return fragmentList != null ? fragmentList.size() : 0;
        }

        @Override
        public float getPageWidth(int position) {
            // Parsed on every call. A value of "0.8" makes each page 80% of the pager width so the
            // next page shows.
            return Float.parseFloat(pagewidthScale);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager drop and recreate all pages on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 before truncating rounds positive results; for example, 16 dp at density 1.5
        // gives 24.5, which becomes 24.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

}
