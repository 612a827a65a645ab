/*
 * Hosts a ViewPager whose pages are built from TML templates and filled from a V8 array of items.
 * The constructor posts the real setup to the widget's handler. That setup reads up to two
 * template children, creates the pager and a fragment-state adapter, applies attributes for
 * margin, auto-scroll, page width and page transformer, and wires up page-change and touch
 * handling. setData needs that posted setup to have run, since it uses the templates and the
 * adapter. setData keeps three index-aligned lists (page elements, fragments and placeholder
 * holders), rebuilding all three when the item count changes and otherwise rewriting only the
 * recorded placeholders in place.
 */
package com.valbetor.tepagingwidget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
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

public class AutofitPagerWidget extends Widget{

	private static final String TAG = "PagerWidget";
	
	private int ID = 998;
	
	/**
	 * Holds the last index reported by onPageSelected.
	 */
	private int currentPage = 0;
	
	//api使用
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Stays null until the posted setup runnable runs, which is why setPage checks it before use.
	 */
	AutoScrollViewPager mViewPager;

	//模板tml
	private TmlElement templateElement;
	/**
	 * The second template, when present, is used only for the item at index 1.
	 */
	private TmlElement templateElement1;
	private String templateTml = null;
	private String templateTml1 = null;
	
	// 用于实例化fragment
	private List<TmlElement> fragmentList = new ArrayList<>();
	
	/**
	 * Kept the same length and order as fragmentList: the adapter returns fragments from this list
	 * by position but counts pages from fragmentList.
	 */
	private List<PagerFragment> _fragmentList = new ArrayList<>();
	
	/**
	 * The widget's own twin of the last array passed to setData, released when the next one
	 * arrives.
	 */
	private V8Array data;

	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
	
	/**
	 * Previous positionOffsetPixels; -1 until the first scroll callback.
	 */
	private int lastValue = -1;
	
	private boolean isScrolling = false;
	
	/**
	 * Set only while dragging: 1 when the pixel offset shrank since the last callback, -1 when it
	 * grew, 0 when unchanged.
	 */
	private int orientation = 0;
	
	private Context context;
	
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	
	/**
	 * Kept as text and parsed by the adapter on every getPageWidth call; "1" means each page fills
	 * the pager width.
	 */
	private String pagewidthScale = "1";
	/**
	 * Empty means no page transformer is installed.
	 */
	private String pageTrans = "";
	public AutofitPagerWidget(Context context, TmlElement element) {
		super(context, element);
		this.element = element;
		this.context = context;
		// On API 17 and later, child clipping is turned off and a software layer is used;
		// setParam's one-to-one mode reverses both.
		if (android.os.Build.VERSION.SDK_INT >= 17)
		{
			setClipChildren(false);
			setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		
		fragmentList = new ArrayList<TmlElement>();

		// Setup runs later on the handler's queue rather than inside the constructor, so fields
		// such as mViewPager stay null until this runnable executes.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Only the first two template elements found are used; with none, templateElement
				// stays null.
				List<Node> chs = element.getElementsByTagName("template");
			
				int size = chs.size();
				if(size > 0){
					templateElement = (TmlElement) chs.get(0);
					templateTml = templateElement.toTMLString();
				}
				if(size > 1){
					templateElement1 = (TmlElement) chs.get(1);
					templateTml1 = templateElement1.toTMLString();
				}
				
				mViewPager = new AutoScrollViewPager(context);
				
				FragmentManager fm = null;
				
				// If a fragment is registered under TinyConfig.FRAGMENT_ID, pages are nested under
				// its child fragment manager on API 17 and later; otherwise the activity's manager
				// is used. The context must be an Activity for these casts.
				Fragment frag = ((Activity) context).getFragmentManager().findFragmentById(TinyConfig.FRAGMENT_ID);
				if(frag == null) {
					fm = ((Activity)context).getFragmentManager();
				}else{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						fm = frag.getChildFragmentManager();
					} else {
						fm = frag.getFragmentManager();
					}
				}
				mSectionsPagerAdapter = new SectionsPagerAdapter(fm);

				// The pager gets a view id drawn at random from 0 to 999.
				mViewPager.setId((int) (Math.random() * 1000.0));
				// A limit of 999 keeps up to 999 pages on each side of the current one alive
				// instead of letting the pager destroy and recreate them while swiping.
				mViewPager.setOffscreenPageLimit(999);
				mViewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
				mViewPager.setLayoutParams(params);
				
				if(element.getAttribute("pageMargin")!=null){
					String pageMargin = element.getAttribute("pageMargin");
				
					if(!TextUtils.isEmpty(pageMargin)){
						int pm = Integer.parseInt(pageMargin);
						// pageMargin is given in dp, e.g. 4 on a density of 2 gives 8 px.
						mViewPager.setPageMargin(AutofitPagerWidget.dip2px(getContext(), pm));
					}
				}
				
				// time is in seconds, e.g. "3" gives 3000 ms; a non-numeric value falls back to
				// 3000 ms. Auto-scroll starts whenever the attribute exists, even if it is empty.
				if(element.getAttribute("time")!=null){
					try {
					String time = element.getAttribute("time");
				
					if(!TextUtils.isEmpty(time)){
						int parseInt= Integer.parseInt(time);
						mViewPager.setInterval(parseInt * 1000);
					}
					}catch (NumberFormatException e) {
						e.printStackTrace();
						mViewPager.setInterval(3000);
					}
					
					mViewPager.startAutoScroll();
				}
				
				if(element.getAttribute("pagewidthScale")!=null){
					try {
						// Round-tripping through Float normalises the text, e.g. "1" becomes
						// "1.0"; if parsing fails, the previous value "1" is kept.
						pagewidthScale = String.valueOf(Float.parseFloat(element.getAttribute("pagewidthScale")));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				if(element.getAttribute("pageTrans")!=null){
					try {
					pageTrans = element.getAttribute("pageTrans");
					if(!TextUtils.isEmpty(pageTrans)){
						// pageTrans must parse as a float; any failure is printed and leaves the
						// pager without a transformer.
						mViewPager.setPageTransformer(false, new MyTransformation(Float.parseFloat(pageTrans),context));
					}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				mViewPager.setAdapter(mSectionsPagerAdapter);
				
				mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Reports the newly selected page index back to the TML element.
						element.onpaged(position);
						currentPage = position;
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						if(isScrolling){
							// Worked case: offsets going from 10 to 20 pixels set orientation to
							// -1; going from 20 to 10 sets it to 1.
							if(lastValue > positionOffsetPixels){
								orientation = 1;
							}else if(lastValue < positionOffsetPixels){
								orientation = -1;
							}else if(lastValue == positionOffsetPixels){
								orientation = 0;
							}
						}
						
						// Updated on every callback, even when not dragging, so the first
						// comparison in a new drag is against the last settled offset.
						lastValue = positionOffsetPixels;
					
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						TinyLog.i(TAG,"onPageScrollStateChanged,state="+state);
						// Settling and idle both clear the flag.
						if(state == ViewPager.SCROLL_STATE_DRAGGING){
							//滚动开始
							isScrolling = true;
						}else{
							isScrolling = false;
						}
					}
					
				});
				
				addView(mViewPager);
				
				// Touches on the widget are forwarded to the pager. When slideable is "false", the
				// parent may intercept them; for any other value, including a missing attribute,
				// the parent is told not to intercept.
				AutofitPagerWidget.this.setOnTouchListener(new OnTouchListener() {
				
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						String slideable = element.getAttribute("slideable");
						if("false".equalsIgnoreCase(slideable)){
							AutofitPagerWidget.this.requestDisallowInterceptTouchEvent(false);
						}else{
							AutofitPagerWidget.this.requestDisallowInterceptTouchEvent(true);
						}
				return	mViewPager.dispatchTouchEvent(event);
					}
				});
			}
		});
	}

	@Override
	public void setPage(String attr_page){
		super.setPage(attr_page);
		if (!TextUtils.isEmpty(attr_page)) {
			// A non-numeric page throws here, before anything is posted.
			final int index = Integer.parseInt(attr_page);
		
			// Posted on the same handler as the constructor's setup, so it runs after that setup
			// in queue order. Indexes below 1 become page 0.
			handler.post(new Runnable() {

				@Override
				public void run() {
					int num = index >= 1 ? index : 0;				
					
					if(mViewPager != null)
						mViewPager.setCurrentItem(num);
				}
			});
		}
	}
	@Override
	public void setParam(String key, Object param){
		super.setParam(key, param);
	
		// param must be a V8Object; the cast is outside the try block.
		V8Object param1 = (V8Object) param;
		try{
			//1:1设置模式
			if("1".equals(param1.getString("number"))){
				// Mode "1" restores clipping, fixes the page scale and transformer value to 1, and
				// gives the pager equal side margins of width divided by LRPadding. For example, a
				// width of 1080 with LRPadding 10 gives 108 px per side. Before the widget is
				// measured, the screen width is used instead; an LRPadding of 0 or less leaves the
				// margins at 0.
				int LRPadding = param1.getInteger("LRPadding");
				if (android.os.Build.VERSION.SDK_INT >= 17){
					setClipChildren(true);
					setLayerType(View.LAYER_TYPE_NONE,null);
				}
				pageTrans = "1";
				pagewidthScale = "1";
				//设置左右间距
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
				if(this.getMeasuredWidth()>0){
				if(LRPadding>0){
				params.leftMargin = this.getMeasuredWidth()/LRPadding;
				params.rightMargin = this.getMeasuredWidth()/LRPadding;		
				}
				}else{
					if(LRPadding>0){
						params.leftMargin = getAndroiodScreenProperty()/LRPadding;
						params.rightMargin = getAndroiodScreenProperty()/LRPadding;	
					}
				}
				mViewPager.setLayoutParams(params);
			}
			// Reapplies the transformer with the current pageTrans, which is "1" after one-to-one
			// mode.
			if(!TextUtils.isEmpty(pageTrans)){
				mViewPager.setPageTransformer(false, new MyTransformation(Float.parseFloat(pageTrans),context));
						}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 /**
	  * Returns only the screen width in pixels.
	  */
	 public int getAndroiodScreenProperty() {
		    WindowManager wm = (WindowManager) context
		        .getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics dm = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(dm);
		    int width = dm.widthPixels;         // 屏幕宽度（像素）
		    float density = dm.density;         // 屏幕密度（0.75 / 1.0 / 1.5）
		    return width;
		  }
	
	
   @Override
	public void setData(V8Array data){

		// The previous twin is released before a new twin of the caller's array is kept, so the
		// widget never holds the caller's own handle.
		if (this.data != null)
			this.data.release();
		this.data = data.twin();
       
       // Comparing the old page count with the new item count chooses between a full rebuild and
       // an in-place update.
       int size1 = fragmentList.size();
       int size2 = this.data.length();
       
       System.out.println("setData");
       
       // 如果与原来数组个数不同，则全部删除重新处理	  		
 	   if (size1 != size2)
	   {
 		   // 1.删除所有fragment和备份列表
	       for (int i = 0; i < fragmentList.size(); i++) {
				// Only template-built elements are detached from either template and released
				// before the lists are cleared.
				TmlElement element = fragmentList.get(i);
	    	   if (element instanceof TemplateElement) {
					templateElement.removeChild(element);
					if (templateElement1 != null)
						templateElement1.removeChild(element);
					element.release();
				}
			}
			fragmentList.clear();
           _fragmentList.clear();
           
           // 删除原先数据holder
           for (int i = 0; i < mViewHolders.size(); i++) {
        	   // Holder references to the old nodes are dropped before the holder lists are
        	   // discarded.
        	   ArrayList<ViewHolder> avh = mViewHolders.get(i);
        	   if(avh!=null)
        	   {
        		   for(int j = 0; j < avh.size(); j++){
        			   avh.get(j).element = null;
        		   }
        		   avh.clear();
        	   }
           }
           mViewHolders.clear();
	   }
	       
       for (int i = 0; i < this.data.length(); i++) {
   
    	   String temp = templateTml;
    	   String temp1 = templateTml1;
           
           V8Object item = (V8Object) this.data.get(i); 
           
          //使用V8api检索V8对象的成员属性
           //keys元素倒序排序，防止后面的表达式会混淆前面的表达式
           String[] allIds = item.getKeys();
           // Longer keys are replaced first. For example, with keys "title" and "titleColor",
           // "#titleColor" would otherwise be partly rewritten by "#title", leaving "Color"
           // behind.
           if(allIds.length>1){
        	   Arrays.sort(allIds,new StringLengthComparator());
           }
           
           if (size1 == size2)
           {
        	   // In-place path: the existing holders for item i receive the new values, and no
        	   // elements or fragments are created.
        	   ArrayList<ViewHolder> avh = mViewHolders.get(i);  
        	   updateDataHolderList(avh, allIds, item);

        	   // Each V8Object taken from the array is released once its values have been copied.
        	   item.release();
        	   continue;
           }

           //使用获取的属性，依次去模板中查找替换，最终获得替换数据后的UI模板
           
           TmlElement element = templateElement.getTemplateUI(temp,0);
           TmlElement element1 = templateElement1 != null ? templateElement1.getTemplateUI(temp1,0) : null;
           
           // holder
           ArrayList<ViewHolder> avh = new ArrayList<ViewHolder>();
         
           // With a second template, only index 1 uses it. For example, three items give pages 0
           // and 2 from the first template and page 1 from the second.
           if (i == 1 && element1 != null) {
        	   fragmentList.add(element1);
        	   
        	   makeHolderList(element1, allIds, avh);
        	   updateDataHolderList(avh, allIds, item);
        	   
        	   mViewHolders.add(avh);
        	   
        	   // On the rebuild path the lists were cleared and filled in order, so
        	   // fragmentList.get(i) is the element just added.
        	   PagerFragment newInstance = PagerFragment.newInstance(i, fragmentList.get(i));
			   _fragmentList.add(newInstance);
				
		   } else {
		 
			   fragmentList.add(element);
       
			   // 生成holder
			   makeHolderList(element, allIds, avh);
        	   updateDataHolderList(avh, allIds, item);
        	   
        	   mViewHolders.add(avh);
			   
			   PagerFragment newInstance = PagerFragment.newInstance(i, fragmentList.get(i));
			   _fragmentList.add(newInstance);
		   }
           item.release();
       }
       
       // The adapter is told to refresh only after a rebuild; in-place updates change the existing
       // page nodes directly.
       if (size1 != size2)
    	  mSectionsPagerAdapter.notifyDataSetChanged();
    }
 
   
   /**
    * Sorts longer strings first; a null on either side compares as equal.
    */
   class StringLengthComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			if (o1 ==null || o2 == null) {
				return 0;
			}
			return o2.toString().length() - o1.toString().length();
		}
	}
   
   
  //使用替换中出现的表达式替换UI模板
	@SuppressWarnings("unused")
	private String replaceTemplate(String src, Object variableName, Object variableValue) {

		// Values with Double type lose a trailing ".0", e.g. 3.0 becomes "3"; other non-V8 values
		// are substituted with their string form, and "#" plus the name is used as a regex.
		String str = variableValue.toString();
		
		if(variableValue instanceof Double)
		{
			if(str.endsWith(".0"))
				str = str.replace(".0", "");
			
			src = src.replaceAll("#" + variableName, str);
		}
		else if(!( variableValue instanceof V8Array || variableValue instanceof V8Object))
	        src = src.replaceAll("#" + variableName, str);
		else
        {
			String key = variableName.toString(); 

			// For V8 objects and arrays, the path after the first "#key" runs up to the next
			// double quote when it starts with '.' or '['. For example, in text="#user.name" the
			// key user gives the path ".name".
			int endIndex = src.indexOf( "#" + key) + key.length() + 1;
			char nextChar = src.charAt(endIndex);
			
			if(nextChar == '.' || nextChar == '[')
			{
				while(nextChar != '"')
					nextChar = src.charAt(++endIndex);
			}
			
			String fullVar = src.substring( src.indexOf( "#" + key), endIndex);
			
			String var = fullVar.replaceAll("#" + variableName, "");

			// 重置数据对象
			((TmlDocument)element.getOwnerDocument()).getV8().add("foo", (V8Object)variableValue);
			
			try {
				String value = ((TmlDocument)element.getOwnerDocument()).getV8().executeStringScript("foo" + var);
				src = src.replace(fullVar, value);
				
			if (src.indexOf( "#" + key) > -1)
				src = replaceTemplate(src, variableName, variableValue);
				
			} catch (Exception e) {
				TinyLog.w(TAG, e.getMessage());
			}
        }
		return src;

	}
	
	
    // 生成holder
	private void makeHolderList(Node element, String[] allIds, ArrayList<ViewHolder> avh)
	{
		// Walks the tree depth-first, recording a holder for each attribute value containing '#'
		// (keyed by attribute name) and for each text node containing '#' (with a null key). The
		// cast assumes getAttributes returns a HashMap.
		HashMap<String, String> attributes = (HashMap<String, String>) element.getAttributes();
		if(attributes != null)
		{
			Set<Map.Entry<String, String>> entrySet = attributes.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if(value != null && value.contains("#"))
				{
					ViewHolder vh = new ViewHolder();
					vh.element = element;
					vh.key = key;
					// The original template text is stored, so every update substitutes into the
					// pattern rather than into the previous result.
					vh.value = entry.getValue();
		
					avh.add(vh);
				}
			}
		}
		
		if(element instanceof TextNode)
		{
			TextNode tn = (TextNode)element;
			String value = tn.getData();
			if(value != null && value.contains("#"))
			{
				ViewHolder vh = new ViewHolder();
				vh.element = element;
				vh.key = null;
				vh.value = value;
		
				avh.add(vh);
			}
		}
			
		// child items
		List<Node> children = element.getChildNodes();
		if(children != null)
		{
			int size2 = children.size();
			for (int ii = 0; ii < size2; ii++) {
				Node childAt = children.get(ii);
				makeHolderList(childAt, allIds, avh);
			}
		}
	}

	// 根据视图位置信息，直接更新数据
	private void updateDataHolderList(ArrayList<ViewHolder> avh, String[] allIds, V8Object item) {

		// Each holder starts from its stored pattern. For example, "#a-#b" with a = "1" and b =
		// "2" becomes "1-2". Keys whose item value is null leave their placeholder untouched.
		int cnt = avh.size();
	
		for (int i = 0; i < cnt; i++) {
			
			Node element = avh.get(i).element;
			String key = avh.get(i).key;
			String value = avh.get(i).value;
			
			for (int j = 0; j < allIds.length; j++) {
				
				//对可以使用简单表达式的模板会把tml文件中的#连接符号去掉，再进行正常替换
				if (value.contains("#"+allIds[j])) {
					
					Object value0 = item.get(allIds[j]);
					
					if(value0 != null)
					{
						// quoteReplacement keeps '$' and '\' in data values literal instead of
						// reading them as group references.
						value = value.replaceAll("#" + allIds[j], Matcher.quoteReplacement(value0.toString()));
					}
				}
			}
			
			if(key != null)
			{
				// A changed class attribute clears the element's styles and reapplies the document
				// stylesheet so that the new class takes effect.
				if (key.equals("class"))
				{
					element.setAttribute(key, value);
				
					if(element instanceof TmlElement)
					{
						TmlElement tel = (TmlElement)element;
						tel.clearAllStyle();
					
						((TmlDocument)element.getOwnerDocument()).applyCSSStyleSheet(tel);
					}
				}
				else
					element.setAttribute(key, value);
			}
		
			if(element instanceof TextNode)
			{
				TextNode tn = (TextNode)element;
				// Text nodes have their data replaced wholesale with the substituted string.
				tn.clearData();
				tn.appendData(value);
			}
		}
	}
	
	//api使用：
	public class SectionsPagerAdapter extends SmartFragmentStatePagerAdapter{

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public Fragment getItem(int position) {
			// Returns the fragment prebuilt by setData; pages are never created lazily here.
			PagerFragment newInstance = _fragmentList.get(position);
			
			return newInstance;
		}

		@Override
		public int getCount() {
			return fragmentList != null ? fragmentList.size() : 0;
		}
		
		 
		 
		@Override
		public float getPageWidth(int position) {
			// For example, "0.8" makes each page 80% of the pager width, so part of the next page
			// shows.
			return Float.parseFloat(pagewidthScale);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop every page and rebuild it from the
			// lists.
			return POSITION_NONE;
		}

	}
	
	/**
	 * Links one placeholder pattern to the node that displays it; key is the attribute name, or
	 * null for a text node.
	 */
	private class ViewHolder {
		public Node element;
		public String key;
		public String value;
	}
	
	/**
	 * Holds one holder list per item, in the same order as the data array.
	 */
	ArrayList<ArrayList<ViewHolder>> mViewHolders = new ArrayList<ArrayList<ViewHolder>>();	
	
	 public static int dip2px(Context context, float dipValue){
	        float scale = context.getResources().getDisplayMetrics().density;
	        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3 dp at a density of
	        // 1.5 gives 4.5 + 0.5 = 5 px.
	        return (int) (dipValue * scale + 0.5f);
	    }
}
