/*
 * Builds a pull-to-refresh header out of a markup element's rendered views in place of the default
 * header content. The constructor empties the inner layout, uses the element's renderable as the
 * header and attaches its children's views to it. It then picks out a "loading" view and a
 * "loading start" view from the header's first two children. After that, the refresh lifecycle
 * only swaps which of those two views is visible: startAnimation shows the loading view, and
 * onReset shows the start view again. Any failure during construction is printed and leaves the
 * layout empty or partly built.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.DataListLoading;
import cn.valbetor.tiny.ui.DataListLoadingStart;
import cn.valbetor.tiny.ui.DataListTop;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class DataLoadingLayout extends LoadingLayout {
    private DataListTop header;
    private DataListLoadingStart loadingStart;
    private DataListLoading loading;
    
    /**
     * The element may be null; in that case the inner layout stays empty and the lifecycle hooks
     * do nothing.
     */
    public DataLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs, TmlElement element) {
    	super(context, mode, scrollDirection, attrs);
    	try{
	    	innerLayout.removeAllViews();
	    	innerLayout.setPadding(0, 0, 0, 0);
	    	if (element != null) { 
		        header = (DataListTop)element.getRenderable();
		    	if (header != null) { 
		            ViewParent parent = header.getParent(); 
		            // A header that already has a parent cannot be added again, so it is only
		            // logged and the layout stays empty.
		            if (parent != null) { 
		                TinyLog.w("CustomLoadingLayout", "parent != null"+parent); 
		            } else { 
		                for (int i = 0; i < element.getChildNodes().size(); i++) {
		                    TmlElement child = (TmlElement) element.getChildNodes().get(i); 
		                    // Only views not yet attached to a parent are attached, so building
		                    // the header twice does not add the same child twice.
		                    if(child.getRenderable() != null && child.getRenderable().getParent() == null) {
		                    	child.attachTo(header);
		                    }
		                } 
		                try{
		                	// The two child orders are tried in turn: a wrong-type cast in the
		                	// first order throws and falls through to the swapped order.
		                	loadingStart = (DataListLoadingStart)header.getChildAt(1);
		                    loading = (DataListLoading)header.getChildAt(0);
		                } catch (Exception e){
		                	try{
		                		loadingStart = (DataListLoadingStart)header.getChildAt(0);
		                        loading = (DataListLoading)header.getChildAt(1);
		                    }catch (Exception e2){
		                    	e2.printStackTrace();
		                    }
		                }
		                if (loading != null) {
		                	// The header starts in the idle state, with only the start view
		                	// visible.
		                	loading.setVisibility(View.GONE);
		                }
		                innerLayout.addView(header);
		            }
		        }
	    	}
    	}catch (Exception e) {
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
		// Runs when refreshing begins; both views must have been found, otherwise the header's
		// look is left unchanged.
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
		// Returns to the idle look set up in the constructor.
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
