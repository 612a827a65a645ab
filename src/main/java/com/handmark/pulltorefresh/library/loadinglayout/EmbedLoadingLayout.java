/*
 * Hosts an embedded view taken from the first child of a markup element as the pull-to-refresh
 * loading content. The constructor clears the inner layout and adds that child's renderable, which
 * must be an Embed. Most lifecycle hooks only log. When refreshing starts, a "scrollEnd" embed
 * event with no arguments is sent to the element's parent, which must be a DataListElement.
 */
package com.handmark.pulltorefresh.library.loadinglayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.DataListElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class EmbedLoadingLayout extends LoadingLayout {
    private Embed embed;
    private TmlElement element;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator(10f);
    
    public EmbedLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs, TmlElement element) {
    	super(context, mode, scrollDirection, attrs);
    	// A null element, an element with no children or a renderable of the wrong type is caught
    	// and printed, leaving the inner layout empty.
    	try{
	    	innerLayout.removeAllViews();
	    	innerLayout.setPadding(0, 0, 0, 0);
	    	this.element = element;
	        TmlElement childNode = (TmlElement)element.getChildNodes().get(0);
        	embed = (Embed)childNode.getRenderable();
        	innerLayout.addView(embed);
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
		// The logged value is the negated scale.
		TinyLog.i("CustomLoadingLayout", "onPullImpl:"+-scaleOfLayout);
	}

	@Override
	protected void onPullToRefresh() {
		TinyLog.i("CustomLoadingLayout", "pullToRefreshImpl");
	}
	
	@Override
	protected void startAnimation() {
		TinyLog.i("CustomLoadingLayout", "refreshingImpl"); 
		 ((DataListElement)element.getParentNode()).onEmbedEvent("scrollEnd", new Object[0]);
	}
	
	@Override
	protected void onRelease() {
		TinyLog.i("CustomLoadingLayout", "releaseToRefreshImpl");
	}
	
	@Override
	protected void onReset() {
		TinyLog.i("CustomLoadingLayout", "resetImpl");
	}

}
