/*
 * Renders a three-by-three pattern-lock grid inside an Embed and reports each drawn pattern as a
 * digest. onMeasure derives cell size and gaps, and onLayout turns them into cell rectangles.
 * onLayout also scales the two marker bitmaps, builds matching accessibility items and replays any
 * value set before layout. Touch events and accessibility hover both append cells to the shared
 * hits list, which dispatchDraw paints as markers and lines when the trace flag is "1". On lift
 * the visited cell indices are MD5-hashed, sent with their count as a touchesEnd event, and hits
 * is cleared.
 */
package com.valbetor.embed.tegesturelock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.widget.ExploreByTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tiny.util.ResUtils;

import com.eclipsesource.v8.V8Object;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

public final class TEGestureLock extends Embed {

	/**
	 * Field initializers, including am, run after super returns and before this body, so am is
	 * usable below. A stored flag replaces the default "1" only when non-empty; any other value
	 * hides markers, dots and lines, but gestures are still recorded and reported.
	 */
	public TEGestureLock(Context context, TmlElement element) {
		super(context, element);
		
		String tempFlag=LocalStorage.getInstance().loadString("openGestureTraceEmbed", true);
		mColorLine=Color.parseColor("#FF6000");
		
		if(tempFlag!=null&&!tempFlag.equals("")){
			openGestureTrace=tempFlag;
		}
		
		mUnchoosed = BitmapFactory.decodeResource(getResources(), R.drawable.ph_unchoosed);
		mChoosed = BitmapFactory.decodeResource(getResources(), R.drawable.ph_choosed);
		mTouchHelper = new CustomViewTouchHelper(this);
		
		ViewCompat.setAccessibilityDelegate(this, mTouchHelper);
		setContentDescription(element.getAttribute("description")==null? "手势密码 选择完成后双击结束" : element.getAttribute("description"));
		 
 		// accessibility becomes true only when touch exploration is on; otherwise it keeps its
 		// default false.
 		if (am.isEnabled() && am.isTouchExplorationEnabled())
 		{
 			accessibility=am.isEnabled();
 		}
		// At density 2 this gives a minimum gap of 60 px and a padding of 30 px.
		minSpace=(int) dip2px(context, 30);
		padding=(int) dip2px(context, 15);
	}

	private int rowCount = 3;
	private int columnCount = 3;
	/**
	 * Cells in row-major order, so a cell's index is row * 3 + column; the index is the digit used
	 * by values and digests.
	 */
	private List<Rect> rects = new ArrayList<Rect>();
	/**
	 * Cells visited by the current gesture, in order; contains and indexOf compare them to rects
	 * by coordinates through Rect.equals.
	 */
	private LinkedList<Rect> hits = new LinkedList<Rect>();
	private int xspace=0,yspace=0,minSpace;
	private int maxSize=0,padding;
	private int cellSize=0;
	/**
	 * Set once a gesture starts on a cell; MOVE and UP add cells and track the finger only while
	 * it is set.
	 */
	private boolean isTouched = false;
	private float cx, cy;
	private int mColorLine;
	private boolean accessibility;

	private String openGestureTrace="1"; 
	/**
	 * Holds a value that arrived while rects was empty; onLayout replays it.
	 */
	private String pendingValue;
	private String tag="TEGestureLock";
	@Override
	public void setParam(String name, String value) {
		super.setParam(name, value);
		// Each character is one cell index, e.g. "036" selects the left column top to bottom; a
		// non-digit makes parseInt throw NumberFormatException and digits past the last cell are
		// skipped.
		if (name.equals("value") && value.length() > 0) {
			// Clearing first makes a value replace the shown pattern instead of extending it.
			if (hits.size() > 0) {
				hits.clear();
			}
			// 布局前没有格子，onLayout 算出格子后再设置
			pendingValue = rects.isEmpty() ? value : null;
			int[] points = new int[value.length()];
			for (int i = 0; i < points.length; i++) {
				points[i] = Integer.parseInt("" + value.charAt(i));
				if (points[i] < rects.size()) {
					hits.add(rects.get(points[i]));
				}
				invalidate();
			}
		}
		// Either image name starts an asynchronous fetch whose bitmap replaces the current one
		// when it finishes.
		if (name.equals("unchoosed")) {
			doLoadImg(name, value);
		}
		if (name.equals("choosed")) {
			doLoadImg(name, value);
		}
		if(name.equals("lineColor")){//设置手势密码划过路径的颜色
			mColorLine=Color.parseColor(value);
		}
	}
    
	@Override
	public void setParam(String name, Object value) {
		// Any other name or value type is ignored, and unlike the String overload this does not
		// call super.
		if (name.equals("data") && value instanceof V8Object) {
			V8Object object = (V8Object) value;
			String unchoosedURL = object.get("unchoosed").toString();
			doLoadImg("unchoosed", unchoosedURL);
			String choosedURL = object.get("choosed").toString();
			doLoadImg("choosed", choosedURL);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// A zero measured height falls back to the width, making the area square.
		if (height == 0)
			height = width;
		setMeasuredDimension(width, height);
		// rects is replaced by an empty list, so cells exist only once the following onLayout
		// fills it.
		rects =  new ArrayList<Rect>();
		// The shorter side fixes the grid: with 300x300, padding 15 and minSpace 30, maxSize is
		// 300-30-60=210, cellSize 70 and xspace (300-210-30)/2=30.
		if(width>=height)
		{
			maxSize=height-padding*2-minSpace*(rowCount-1);
			xspace=(width-maxSize-padding*2)/(rowCount-1);
			yspace=minSpace;
			cellSize=maxSize/rowCount;
			// The leftover here is maxSize minus 3*cellSize, the remainder of the division (0 to 2
			// px), spread as half of it into each gap; in the 300x300 case 270 > 270 fails and
			// yspace stays 30.
			if((height-padding*2)>(columnCount*cellSize+(columnCount-1)*minSpace))
			{
				yspace=(minSpace+(height-padding*2-(columnCount*cellSize+(columnCount-1)*minSpace))/(columnCount-1));
			}
		}else
		{
			maxSize=width-padding*2-minSpace*(columnCount-1);
			yspace=(height-maxSize-padding*2)/(columnCount-1);
			xspace=minSpace;
			cellSize=maxSize/columnCount;
			if((width-padding*2)>(rowCount*cellSize+(rowCount-1)*minSpace))
			{
				xspace=(minSpace+(width-padding*2-(rowCount*cellSize+(rowCount-1)*minSpace))/(rowCount-1));
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each marker is scaled to cellSize width; the old bitmap is recycled only when scaling
		// produced a different one.
		if (mUnchoosed != null && mChoosed != null) {
			Bitmap unchoosed2= cutterBitmap(mUnchoosed, cellSize);
			if(unchoosed2!=null && !unchoosed2.sameAs(mUnchoosed)){
				mUnchoosed.recycle();
				mUnchoosed=unchoosed2;
			}
			Bitmap choosed2 = cutterBitmap(mChoosed, cellSize);
			if(choosed2!=null && !choosed2.sameAs(mChoosed)){
				mChoosed.recycle();
				mChoosed=choosed2;
			}
		}
		
		// 计算出各个点的位置
		rects.clear();
		// j walks rows and i columns; with the sizes above i=1, j=0 gives (100,0,170,70), which
		// the padding offset moves to (115,15,185,85).
		for (int j = 0; j < columnCount; j++) {
			for (int i = 0; i < rowCount; i++) {
				Rect rect = new Rect();
				rect.set(xspace * i + cellSize * i, yspace * j + cellSize * j, xspace * i
						+ (i + 1) * cellSize, yspace * j + (j + 1) * cellSize);
				rect.offset(padding, padding);
				rects.add(rect);
			}
		}
		
		// Items mirror rects one-to-one with one-based labels, so a virtual view id equals the
		// cell index.
		mItems.clear();
		for (int i = 0; i < rects.size(); ++i) {
			CustomItem item = new CustomItem();
			item.bounds = new Rect(rects.get(i));
			item.description = "" + (i + 1);
			item.checked = false;
			mItems.add(item);
		}
		// With rects now filled, the replay clears pendingValue and adds the cells.
		if (pendingValue != null) {
			setParam("value", pendingValue);
		}
	}
	
	
	interface LoadImageListener {
		void requsetEndCallBack(Bitmap bitmap);
	}
	
	
	/**
	 * Resolves fileUri against the page base URL and sends a GET. Success, network error and an
	 * exception while building the request each call the listener, then increment mIndex.
	 * Failures, and a body that does not decode, pass null.
	 */
	private void loadImage(final String fileUri,final LoadImageListener loadImageListener) {
		try {
			String reqUri = ResUtils.getResourceUrl(
					getContext().getApplicationContext(),
					element.getContext().getBaseURL().toURI(), new URI(
							fileUri)).toString();
			Request request = new Request(reqUri);
			request.setMethod(Request.GET).setPriority(Request.RES)
					.addRequestListener(new RequestListenerAdapter() {
						@Override
						public void onData(byte[] data, Header[] headers) {
							Bitmap mBitmap = BitmapFactory.decodeByteArray(
									data, 0, data.length);
							if (loadImageListener != null) {
								loadImageListener.requsetEndCallBack(mBitmap);
								mIndex.incrementAndGet();
							}
						}
						@Override
						public void onError(Object msg, Object... type) {
							if (loadImageListener != null) {
								loadImageListener.requsetEndCallBack(null);
								mIndex.incrementAndGet();
							}
						}
					});
			NetClient.getInstance().sendPacket(request);
		} catch (Exception e) {
			e.printStackTrace();
			if (loadImageListener != null) {
				loadImageListener.requsetEndCallBack(null);
				mIndex.incrementAndGet();
			}
		}
	}

	private Bitmap mUnchoosed;
	private Bitmap mChoosed;
	
	private CustomViewTouchHelper mTouchHelper;

	/**
	 * Counts finished image loads; doLoadImg uses it to decide when to relayout.
	 */
	private AtomicInteger mIndex = new AtomicInteger(0);

	/**
	 * The callback reads mIndex before loadImage increments it. A first finish reads 0 and leaves
	 * 1; a second reads 1, sets -1 and posts requestLayout, and the increment returns it to 0.
	 * Relayout thus follows every second finished load so onLayout rescales. A failed load stores
	 * null, which stops drawing until both bitmaps exist again.
	 */
	private void doLoadImg(final String name, String value) {
		loadImage(value, new LoadImageListener() {
			@Override
			public void requsetEndCallBack(Bitmap bitmap) {
				if (name.equals("choosed")) {
					mChoosed = bitmap;
				} else if (name.equals("unchoosed")) {
					mUnchoosed = bitmap;
				}
				if (mIndex.get() == 1) {
					mIndex.set(-1);
					handler.post(new Runnable() {
						@Override
						public void run() {
							requestLayout();
						}
					});
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Nothing is drawn until both marker bitmaps are present.
		if (mUnchoosed == null || mChoosed == null) {
			return;
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		for (Rect rect : rects) {
			paint.getStyle();
			paint.setStyle(Paint.Style.STROKE);
			// The position reduces to the cell's top-left corner, and after onLayout the bitmap is
			// cellSize wide.
			canvas.drawBitmap(mUnchoosed, rect.centerX() - rect.width() / 2, rect.centerY() - rect.height() / 2, paint);
		}
		for (Rect rect : hits) {// 点
			paint.getStyle();
			paint.setStyle(Paint.Style.STROKE);
			if(openGestureTrace.equals("1"))
				canvas.drawBitmap(mChoosed, rect.centerX() - rect.width() / 2, rect.centerY() - rect.width() / 2, paint);

			
			
			// The line color stays on the paint for the lines below; the dot radius is a twelfth
			// of the cell width, 5 px for a 70 px cell.
			paint.setColor(mColorLine);
			paint.getStyle();
			paint.setStyle(Paint.Style.FILL);
			if(openGestureTrace.equals("1"))
				canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 12, paint);
			
		}
		// Lines join consecutive hits in visiting order, with width scaled by TinyContext.ratio.
		paint.setStrokeWidth(2*TinyContext.ratio); 
		if (hits.size() > 1) {// 线
			for (int i = 0; i < hits.size(); i++) {
				if (i != hits.size() - 1) {
					Rect bfRect = hits.get(i);
					Rect afRect = hits.get(i + 1);
					if(openGestureTrace.equals("1"))
						canvas.drawLine(bfRect.centerX(), bfRect.centerY(), afRect.centerX(), afRect.centerY(),
							paint);
				}
			}
		}
		if (hits.size() > 0 && isTouched) {// 从最后一个选中点的中心连线到当前触摸位置
			Rect lastRect = hits.get(hits.size() - 1);
			if(openGestureTrace.equals("1"))
				canvas.drawLine(lastRect.centerX(), lastRect.centerY(), cx, cy, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asking ancestors not to intercept keeps a scrolling parent from taking over a drag
		// across the grid.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}
	 AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a DOWN on a cell starts a gesture, so a touch that begins between cells records
		// nothing until lift.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Rect rect = isHit(event);
				if (rect != null && !hits.contains(rect)) {
					hits.add(rect);
					isTouched = true;
					cx = event.getX();
					cy = event.getY();
				}
				break;
	
			case MotionEvent.ACTION_UP:
				rect = isHit(event);
				if (rect != null && !hits.contains(rect) && isTouched) {
					hits.add(rect);
				}
				// Cells 0, 4, 8 give "048", hashed to 32 lowercase hex digits, with bytes below
				// 0x10 zero-padded, so 0x0a becomes "0a".
				StringBuilder sb = new StringBuilder();
				for (Rect frect : hits) {
					sb.append(rects.indexOf(frect)+"");
				}
				StringBuilder hex = null;
				try {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					byte[] bs = digest.digest(sb.toString().getBytes("UTF-8"));
					hex = new StringBuilder(bs.length * 2);
					for (byte b : bs) {
						if (((int) b & 0xFF) < 0x10) {
							hex.append("0");
						}
						hex.append(Integer.toHexString((int) b & 0xFF));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// UP always emits, even with zero hits, then resets state for the next gesture.
				element.onEmbedEvent("touchesEnd", hits.size(), hex.toString());
				hits.clear();
				isTouched = false;
	
				break;
			case MotionEvent.ACTION_MOVE:
				rect = isHit(event);
				if (isTouched) {
					cx = event.getX();
					cy = event.getY();
				}
				if (rect != null && !hits.contains(rect) && isTouched) {
					hits.add(rect);
				}
				break;
		}
		invalidate();
		
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private Rect isHit(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// The hit zone is a square of ±30% of cellSize around the centre inside the cell, 42 x 42
		// px for a 70 px cell, so touches near the edge select nothing.
		int xpadding=(int) (cellSize*0.3);//上下左右两边分别减少和增长的距离
		for (Rect rect : rects) {
			int centerX=rect.centerX();
			int centerY=rect.centerY();

			int left=centerX-xpadding;
			int right=centerX+xpadding;
			
			int top=centerY-xpadding;
			int bottom=centerY+xpadding;
			
			if (rect.contains(x, y)&&x>=left&&x<=right&&y>=top&&y<=bottom) {
				invalidate();
				  
				return rect;
			}
		}
		return null;
	}

	/**
	 * Scales both axes by cellSize / width with filtering, e.g. 0.5 for a 140 px image and
	 * cellSize 70; createBitmap may return the source itself when nothing changes, which onLayout
	 * checks with sameAs.
	 */
	private Bitmap cutterBitmap(Bitmap image,int cellSize)
	{
		  int width = image.getWidth();  
          int height = image.getHeight();  
          float scaleWidth = ((float) cellSize) / width;  
          Matrix matrix = new Matrix();  
          matrix.postScale(scaleWidth, scaleWidth);  
  
          Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);  
          return bitmap; 
	}
	
	/**
	 * Recycled bitmaps are nulled, so dispatchDraw returns early afterwards.
	 */
	@Override
	public void onDestroy() {
		super.destroy();
		if (mUnchoosed != null && !mUnchoosed.isRecycled()) {
			mUnchoosed.recycle();
			mUnchoosed = null;
		}
		if (mChoosed != null && !mChoosed.isRecycled()) {
			mChoosed.recycle();
			mChoosed = null;
		}
	}
	
	
	/**
	 * Exposes the grid cells as accessibility virtual views whose ids are indices into mItems.
	 */
	private class CustomViewTouchHelper extends ExploreByTouchHelper {
		
		private final Rect mTempRect = new Rect();

		public CustomViewTouchHelper(View forView) {
			super(forView);
		}

		@Override
		protected int getVirtualViewAt(float x, float y) {
			// Outside every cell INVALID_ID is returned, so the host view itself is reported.
			final int index = getItemIndexUnder(x, y);
			return (index != NO_ITEM) ? index : ExploreByTouchHelper.INVALID_ID;
		}

		@Override
		protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
			for (int i = 0, n = mItems.size(); i < n; i++) {
				virtualViewIds.add(i);
			}
		}

		@Override
		protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
			final CustomItem item = getItem(virtualViewId);
			if (item == null) {
				throw new IllegalArgumentException("Invalid virtual view id");
			}

			TinyLog.i(tag, virtualViewId + " onPopulateEventForVirtualView " + event);
			//改变手势密码的交互效果，同时添加对触摸式浏览的支持
			if(event.getEventType()==AccessibilityEvent.TYPE_VIEW_HOVER_ENTER){//悬停进入虚拟视图时触发
				// A hovered cell joins hits only once, like a dragged one; the spoken announcement
				// carries its one-based number.
				if (!hits.contains(item.bounds)) {
					TinyLog.i(tag, "hits add " + String.valueOf(item.bounds));
					hits.add(item.bounds);
					
				    //判断当前是否为触摸式浏览，如果是，则发送一条无障碍事件
			 		if (am.isEnabled() && am.isTouchExplorationEnabled())  
					 {  
			 			AccessibilityEvent e = AccessibilityEvent.obtain();  
		    			e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);  
		    			e.setClassName(getClass().getName());  
		    			e.getText().add("选中了"+(virtualViewId+1));  
						am.sendAccessibilityEvent(e);
					 }  
					invalidate();
				}
				event.getText().add(item.description);
				event.setChecked(true);
			}else{
				event.getText().add(item.description);
			}
		}

		@Override
		protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
			final CustomItem item = getItem(virtualViewId);
			if (item == null) {
				throw new IllegalArgumentException("Invalid virtual view id");
			}
			node.setText(item.description);
			Rect bounds = new Rect(item.bounds.left, 
										 item.bounds.top, 
										 item.bounds.right, 
										 item.bounds.bottom);
			node.setBoundsInParent(bounds);
			
			node.setCheckable(true);
			// Each populated node is reported checked, whatever the item's earlier state.
			item.checked=true;
			node.setChecked(item.checked);
		}
 
		@Override
		protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
			TinyLog.i(tag, "action "+action);
			switch (action) {
			// Only click is handled, toggling the item through onItemClicked.
			case AccessibilityNodeInfoCompat.ACTION_CLICK:
				return onItemClicked(virtualViewId);
			}
			return false;
		}
	}
 
	private static final int NO_ITEM = -1;

	private final ArrayList<CustomItem> mItems = new ArrayList<CustomItem>();

	/**
	 * 重载系统处理
	 */
	@Override
	public boolean dispatchHoverEvent(MotionEvent event) {
		// Let the ExploreByTouchHelper try to claim the event; otherwise, treat
		// it as a normal hover event.
		return ((mTouchHelper != null) && mTouchHelper.dispatchHoverEvent(event))
				|| super.dispatchHoverEvent(event);
	}
	
	/**
	 * Linear scan over truncated coordinates; the first item containing the point wins.
	 */
	private int getItemIndexUnder(float x, float y) {
		for (int i = 0, n = mItems.size(); i < n; i++) {
			final CustomItem item = mItems.get(i);
			if (item.bounds.contains((int) x, (int) y)) {
				return i;
			}
		}

		return NO_ITEM;
	}

	/**
	 * Ids outside mItems give null, which the populate methods turn into IllegalArgumentException.
	 */
	private CustomItem getItem(int index) {
		return ((index >= 0) && (index < mItems.size())) ? mItems.get(index) : null;
	}
    /**
     * 发送事件，当选中的时候触发
     * @param index
     * @return
     */
	private boolean onItemClicked(int index) {
		final CustomItem cItem = getItem(index);
		if (cItem != null) {
			// The toggle changes only the item's flag, not hits or the drawing.
			cItem.checked = (cItem.checked ? false : true);
			invalidate();

			// Anytime a virtual view's state changes, the cached node
			// information must be invalidated, and a new event must be sent
			// to the AccessibilityManager.
			if (mTouchHelper != null) {
				mTouchHelper.invalidateVirtualView(index);
				mTouchHelper.sendEventForVirtualView(index, AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			return true;
		}
		return false;
	}
	/**
	 * Multiplies by display density, e.g. 30 dp at density 2 is 60 px.
	 */
	private float dip2px(Context context, float dpValue){
		    final float scale = context.getResources().getDisplayMetrics().density;
		    return dpValue * scale;
	}

	/**
	 * Per-cell accessibility data: a copy of the cell bounds, its one-based label and a checked
	 * flag.
	 */
	public static class CustomItem {
		private Rect bounds;
		private String description;
		private boolean checked;
	}
	
}
