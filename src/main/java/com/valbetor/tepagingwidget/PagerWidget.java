/*
 * Builds a horizontally paged view whose pages are copies of the element's first template child,
 * one per row of a V8 data array. The constructor posts its setup to the handler, so the pager,
 * adapter, listeners and attribute-driven options (auto-scroll interval, page width, transformer,
 * slide lock) exist only after that runnable runs. setData copies the template for each row and
 * records every attribute or text node whose text contains '#'. It then fills those nodes with the
 * row's values. When the row count is unchanged, later calls reuse the recorded holders and only
 * refresh the text. setPage posts a jump to a page once the pager exists.
 */
package com.valbetor.tepagingwidget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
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

public class PagerWidget extends Widget {
	private static final String TAG = "PagerWidget";
	private int ID = 998;

	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Set to the selected position in onPageSelected.
	 */
	private int currentPage = 0;

	private V8Array data;
	/**
	 * Per-row template copies. getCount reads this list while getItem indexes _fragmentList, so
	 * setData keeps both the same length and order.
	 */
	private List<TmlElement> fragmentList = new ArrayList<TmlElement>();
	private List<PagerFragment> _fragmentList = new ArrayList<PagerFragment>();
	/**
	 * First descendant tagged "template", and its TML text. Both stay null when there is none.
	 */
	private TmlElement templateElement;
	private String templateTml = null;

	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	AutoScrollViewPager mViewPager;

	/**
	 * lastValue holds positionOffsetPixels from the previous onPageScrolled. isScrolling is true
	 * only while the user drags.
	 */
	private int lastValue = -1;// 开始滚动前的位置
	private boolean isScrolling = false;// 滚动状态

	/**
	 * *滚动的方向 正数->滚动到右边 负数 ->滚动到左边 0 -> 静止状态
	 */
	private int orientation = VERTICAL;
	/**
	 * Kept as the text of a parsed float, so getPageWidth can parse it back. "1" means each page
	 * fills the pager's width.
	 */
	private String pagewidthScale = "1";

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	public PagerWidget(final Context context, final TmlElement element) {
		super(context, element);
		this.element = element;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setClipChildren(false);
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		fragmentList = new ArrayList<TmlElement>();

		// Deferred to the handler, so mViewPager and mSectionsPagerAdapter are null until this
		// runs. setPage checks for that before using the pager.
		handler.post(new Runnable() {
			@Override
			public void run() {
				List list = element.getElementsByTagName("template");
				int size = list.size();
				if (size > 0) {
					templateElement = (TmlElement) list.get(0);
					templateTml = templateElement.toTMLString();
				}
				mViewPager = new AutoScrollViewPager(context, element);

				FragmentManager fragmentManager = null;
				// If a fragment sits at TinyConfig.FRAGMENT_ID, pages are nested in it. Its child
				// manager is used on API 17+, and its own manager otherwise. With no such
				// fragment, the activity's manager is used.
				Fragment fragment = ((Activity) context).getFragmentManager()
						.findFragmentById(TinyConfig.FRAGMENT_ID);
				if (fragment == null) {
					fragmentManager = ((Activity) context).getFragmentManager();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						fragmentManager = fragment.getChildFragmentManager();
					} else {
						fragmentManager = fragment.getFragmentManager();
					}
				}
				TinyLog.i("Pager", "Pager FragmentManager:" + fragmentManager);

				mSectionsPagerAdapter = new SectionsPagerAdapter(fragmentManager);

				// Math.random() * 1000 truncated gives an id from 0 to 999.
				mViewPager.setId((int) (Math.random() * 1000));
				// A limit of 999 keeps nearly every page alive instead of letting the pager
				// destroy distant ones.
				mViewPager.setOffscreenPageLimit(999);
				mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
				mViewPager.setLayoutParams(params);
				
				// Auto-scroll starts whenever "time" is present. The value is in seconds, so "5"
				// gives 5000 ms. Non-numeric text falls back to 3000 ms, and an empty value leaves
				// the interval unset.
				if(element.getAttribute("time") != null){
					try {
						String interval = element.getAttribute("time");
						if (!TextUtils.isEmpty(interval)) {
							int itv = Integer.parseInt(interval);
							mViewPager.setInterval(itv * 1000);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						mViewPager.setInterval(3000L);
					}
					mViewPager.startAutoScroll();
				}

				if(element.getAttribute("pagewidthScale")!=null){
					try {
						// A valid value such as "0.8" is stored as "0.8". Invalid text keeps the
						// previous value.
						pagewidthScale = String.valueOf(Float.parseFloat(element.getAttribute("pagewidthScale")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (element.getAttribute("pageTrans") != null) {
                    try {
                        String pageTrans = element.getAttribute("pageTrans");
                        if (!TextUtils.isEmpty(pageTrans)) {
                            // Empty or non-numeric text is caught, and no transformer is set.
                            float pageRotate = Float.parseFloat(pageTrans);
                            mViewPager.setPageTransformer(false,new MyTransformation1(pageRotate));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
	            }
				mViewPager.setAdapter(mSectionsPagerAdapter);
				mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// The element is told about the new page before currentPage is recorded.
						element.onpaged(position);//调用page
						TinyLog.i(TAG,"onPageScrolled,position="+position);
						currentPage = position;
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						TinyLog.i(TAG,"onPageScrolled,position="+position);

						// Direction is computed only while dragging. For example, with lastValue
						// 120 and 80 pixels now, the offset fell, so orientation becomes 1.
						// lastValue is still updated outside a drag, so the next drag compares
						// against a fresh value.
						if (isScrolling) {
							if (lastValue > positionOffsetPixels) {// 递减，向右侧滑动
								orientation = 1;
                            } else if (lastValue < positionOffsetPixels) {// 递增，向左侧滑动
                                orientation = -1;
                            } else if (lastValue == positionOffsetPixels) {
                                orientation = 0;
                            }
                        }
                        lastValue = positionOffsetPixels;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        TinyLog.i(TAG,"onPageScrollStateChanged,state="+state);
                        // Idle and settling both clear isScrolling, so only a finger drag updates
                        // orientation.
                        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                            isScrolling = true;
                        } else {
                            isScrolling = false;
                        }
                    }
                });
                addView(mViewPager);

                setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // "slideable" is read on every touch. "false" (any case) lets parents
                        // intercept the gesture, and any other value blocks them. The event is
                        // then handed to the pager, and its result is returned.
                        String slideabled = element.getAttribute("slideable");
                        if ("false".equalsIgnoreCase(slideabled)) {
							requestDisallowInterceptTouchEvent(false);
						} else {
							requestDisallowInterceptTouchEvent(true);
						}

						return mViewPager.dispatchTouchEvent(event);
					}
				});

			}
		});
	}

	@Override
	public void setPage(String page) {
		super.setPage(page);

		if (!TextUtils.isEmpty(page)) {
			// Non-numeric text throws here on the caller's thread. A valid number is clamped so
			// negatives become 0, for example "-2" gives page 0.
			final int index = Integer.parseInt(page);
			handler.post(new Runnable() {
				@Override
				public void run() {
					int numIndex = (index < 1) ? 0 : index;
					if (mViewPager != null) {
						mViewPager.setCurrentItem(numIndex);
					}
				}
			});
		}
	}

    @Override
    public void setParam(String name, Object obj) {
	    super.setParam(name, obj);
    }


	public class SectionsPagerAdapter extends SmartFragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Relies on setData having built a fragment for every position counted by getCount.
			PagerFragment fragment = _fragmentList.get(position);
			return fragment;
		}

		@Override
		public int getCount() {
			if (fragmentList != null) {
				return fragmentList.size();
			} else {
				return 0;
			}
		}
		@Override
		public float getPageWidth (int position) {
			// Every page gets the same width fraction, parsed again on each call.
			return Float.parseFloat(pagewidthScale);
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild all pages, instead of keeping ones
			// built for the old row list.
			return POSITION_NONE;
		}
	}

	@Override
	public void setData(V8Array _data) {
		// The previous twin is released before a new twin of the caller's array is kept, so the
		// caller can release its own handle.
		if (data != null) {
			data.release();
		}
		data = _data.twin();

		int oldFragments = fragmentList.size();
		int newFragments = data.length();

		// A changed row count discards everything. TemplateElement copies are detached from the
		// template and released. Both lists are cleared, and holder node references are nulled
		// before the holder lists are dropped.
		if (oldFragments != newFragments) {
			for (int i = 0; i < fragmentList.size(); i++) {
				TmlElement e = fragmentList.get(i);
				if (e instanceof TemplateElement) {
					templateElement.removeChild(e);
					e.release();
				}
			}
			fragmentList.clear();
			_fragmentList.clear();

			for (int i = 0; i < mViewHolders.size(); i++) {
				ArrayList<ViewHolder> avh = mViewHolders.get(i);
				if (avh != null) {
					for (int j = 0; j < avh.size(); j++) {
						ViewHolder vh = avh.get(j);
						vh.element = null;
					}
					avh.clear();
				}
			}
			mViewHolders.clear();
		}
		for (int row = 0; row < data.length(); row++) {
			String resTML = templateTml;
			V8Object v8 = (V8Object) data.get(row);
			String[] keys = v8.getKeys();
			// Keys are sorted longest first so a shorter key that prefixes a longer one cannot
			// corrupt it. With keys "id" and "idx", replacing "#id" first would turn "#idx" into
			// the id value plus "x".
			if (keys.length > 1) {
				Arrays.sort(keys, new StringLengthComparator());
			}

			// Same row count means the holders already point into the existing pages. Only their
			// text is refilled, and no page is rebuilt.
			if (oldFragments == newFragments) {
				ArrayList<ViewHolder> avh = mViewHolders.get(row);
				updateDataHolderList(avh, keys, v8);
			} else {
				TmlElement fragmentView = templateElement.getTemplateUI(resTML, 0);
				fragmentList.add(fragmentView);

				ArrayList<ViewHolder> avh = new ArrayList<ViewHolder>();
				makeHolderList(fragmentView, keys, avh);
				updateDataHolderList(avh, keys, v8);
				mViewHolders.add(avh);
				// The fragment is built with the row index and the copy just added at that index.
				PagerFragment mFragment = PagerFragment.newInstance(row, fragmentList.get(row));
				_fragmentList.add(mFragment);
			}
			// Each row object returned by get is released after its values are applied.
			v8.release();
		}

		// The adapter is notified only after a rebuild. In-place updates change the nodes
		// directly.
		if (oldFragments != newFragments) {
			mSectionsPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Orders by descending string length. If either side is null the pair counts as equal.
	 */
	class StringLengthComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			int result = 0;
			if (o1 != null && o2 != null) {
				result = o2.toString().length() - o1.toString().length();
			}
			return result;
		}
	}

	/**
	 * One placeholder site: the node, the attribute name (null for text content), and the original
	 * text with its '#' markers. The original text is kept so each update starts from the template
	 * again.
	 */
	private class ViewHolder {
		Node element;
		String key;
		String value;
	}

	ArrayList<ArrayList<ViewHolder>> mViewHolders = new ArrayList<ArrayList<ViewHolder>>();

	private String replaceTemplate(String str, Object key, Object obj) {
	    String replace = obj.toString();
        if (obj instanceof Double) {        // 数字
            if (replace.endsWith(".0")) {    //处理Double型变量为整型问题
                replace = replace.replace(".0", "");
            }
            str = str.replaceAll("#" + key, replace);
        } else if (obj instanceof V8Array || obj instanceof V8Object) { // 数组
            String keys = key.toString();
            int start=str.indexOf("#"+keys)+keys.length()+1;
            char strf=str.charAt(start);
            if (strf == '.' || strf == '[') { // Object || Array
                while (strf != '"') {
                    strf = str.charAt(++start);
                }
            }
            String endstr = str.substring(str.indexOf("#"+keys), start);
            String checkstr = endstr.replaceAll("#"+key,"");

            ((TmlDocument) element.getOwnerDocument()).getV8().add("foo", (V8Object)obj);
            try {
                String results = ((TmlDocument) element.getOwnerDocument()).getV8().executeStringScript("foo"+checkstr);
                str = str.replace(endstr, results);

                //递归执行替换数据
                if (str.indexOf("#"+keys) > -1) {
                    str = replaceTemplate(str, key, obj);
                }

            } catch (Exception e) {
                TinyLog.w(TAG,e.getMessage() );
            }
        } else { // string...
            str = str.replaceAll("#" + key, replace);
        }
        return str;
    }
	/**
	 * Walks the node tree depth first. It records every attribute whose value contains '#', and
	 * every text node whose data does.
	 */
	private void makeHolderList(Node node, String[] keys, ArrayList<ViewHolder> avh) {
		HashMap<String, String> attributes = node.getAttributes();
		if (attributes != null) {
			Set<Map.Entry<String, String>> es = attributes.entrySet();
			Iterator<Map.Entry<String, String>> it = es.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				String key = e.getKey();
				String value = e.getValue();
				if (value != null && value.contains("#")) {
					ViewHolder vh = new ViewHolder();
					vh.element = node;
					vh.key = key;
					vh.value = e.getValue();
					avh.add(vh);
				}
			}
		}
		if (node instanceof TextNode) {
			TextNode tn = (TextNode) node;
			String value = tn.getData();
			if (value != null && value.contains("#")) {
				ViewHolder vh = new ViewHolder();
				vh.element = node;
				vh.key = null;
				vh.value = value;
				avh.add(vh);
			}
		}
		List<Node> children = node.getChildNodes();
		if (children != null) {
			for (int ii = 0; ii < children.size(); ii++) {
				makeHolderList(children.get(ii), keys, avh);
			}
		}
	}

	/**
	 * Each holder starts from its stored original text and replaces "#key" for every row key found
	 * in it. Matcher.quoteReplacement keeps '$' and '\' in values literal. A key whose value is
	 * null leaves its marker unchanged. For example, "#title - #id" with title "Home" and id "7"
	 * becomes "Home - 7".
	 */
	private void updateDataHolderList(ArrayList<ViewHolder> avh, String[] keys, V8Object v8) {
		int cnt = avh.size();
		for (int ii = 0; ii < cnt; ii++) {
			ViewHolder vh = avh.get(ii);
			Node hnode = vh.element;
			String key = vh.key;
			String value = vh.value;
			for (int i = 0; i < keys.length; i++) {
				if (value.contains("#" + keys[i])) {
					Object value0 = v8.get(keys[i]);
					if (value0 != null) {
						value = value.replaceAll("#" + keys[i], Matcher.quoteReplacement(value0.toString()));
					}
				}
			}
			if (key != null) {
				// A new class can change which CSS rules match. The element's styles are cleared,
				// and the document stylesheet is applied to it again.
				if (key.equals("class")) {
					hnode.setAttribute(key, value);
					if (hnode instanceof TmlElement) {
						TmlElement tel = (TmlElement) hnode;
						tel.clearAllStyle();
						((TmlDocument) hnode.getOwnerDocument()).applyCSSStyleSheet(tel);
					}
				} else {
					hnode.setAttribute(key, value);
				}
			}
			// Text content is replaced whole, clearing the old data before appending the filled
			// text.
			if (hnode instanceof TextNode) {
				TextNode tn = (TextNode) hnode;
				tn.clearData();
				tn.appendData(value);
			}
		}
	}

}
