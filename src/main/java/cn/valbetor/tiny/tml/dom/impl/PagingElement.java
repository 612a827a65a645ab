/*
 * Paging element that keeps its Paging view in step with attributes: a new current page is stored
 * on the view, reported through onpaged and then shown, while slideable and canScrollNum configure
 * the view.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.Paging;

public class PagingElement extends TmlElement {
	@Override
	public void setAttribute(String key, String val) {
		super.setAttribute(key, val);

		if (key.toLowerCase().equals("currentpage")) {
			Paging page = (Paging) this.renderable;
			Integer pageNum = Integer.valueOf(val);
			// Nothing happens, not even onpaged, when there is no view or the page is already the
			// current one.
			if (page == null  || pageNum == page.currentPage)
				return;

			page.currentPage = pageNum;
			onpaged(pageNum);
			((TmlDocument) this.ownerDocument).getContext();
			if (this.renderable != null)
				page.showPage(pageNum, true);
		}

		// These keys match case-sensitively, unlike currentpage; Boolean.valueOf yields true only
		// for "true" in any letter case.
		if("slideable".equals(key) && this.renderable != null) {
			boolean slideable = Boolean.valueOf(val);
			((Paging) this.renderable).setSlideable(slideable);
		}
		if("canScrollNum".equals(key) && this.renderable != null) {
			int canScrollNum = Integer.parseInt(val);
			((Paging) this.renderable).setCanScrollNum(canScrollNum);
		}
	}
	
	//切换到某一页的效果有不同
	public void setCurrentPageAnimated(String val,boolean animated) {
		// Same path as the currentpage attribute, but the caller decides whether the page is shown
		// with animation.
		super.setAttribute("currentpage", val);
		Paging page = (Paging) this.renderable;
		Integer pageNum = Integer.valueOf(val);
		if (page == null || pageNum == page.currentPage)
			return;

		page.currentPage = pageNum;
		onpaged(pageNum);
		((TmlDocument) this.ownerDocument).getContext();
		if (this.renderable != null)
			page.showPage(pageNum, animated);
	}
}
