/*
 * Stands in as a pull-to-refresh header with no content of its own: the constructor only empties
 * the inner layout and removes its padding. Pull progress and pull-to-refresh only log.
 * startAnimation and onReset swap the visibility of a "loading" view and a "loading start" view,
 * in the same way as the data-list header, but only when both are set.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.DataListLoading;
import cn.valbetor.tiny.ui.DataListLoadingStart;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class SimpleLoadingLayout extends LoadingLayout {
    
    private DataListLoadingStart loadingStart;
    private DataListLoading loading;
	
    public SimpleLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs, TmlElement element) {
    	super(context, mode, scrollDirection, attrs);
    	try{
	    	innerLayout.removeAllViews();
	    	innerLayout.setPadding(0, 0, 0, 0);
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }

    @Override
	protected int getDefaultDrawableResId() {
		return 0;
	}

	@Override
	protected void updatePivot(Drawable imageDrawable) {
		
	}

	@Override
	protected void setPullProgress(float scaleOfLayout) {
		TinyLog.i("CustomLoadingLayout", "scaleOfLayout"+scaleOfLayout);
	}

	@Override
	protected void onPullToRefresh() {
		TinyLog.i("CustomLoadingLayout", "pullToRefreshImpl");
	}
	
	@Override
	protected void startAnimation() {
		// Both views must be set; otherwise starting to refresh changes nothing on screen.
		if(loading != null && loadingStart != null){
			try{
				loadingStart.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onRelease() {
		
	}
	
	@Override
	protected void onReset() {
		// Returns to the idle look with the start view shown, under the same condition that both
		// views are set.
		if(loading != null && loadingStart != null){
			try{
				loadingStart.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
