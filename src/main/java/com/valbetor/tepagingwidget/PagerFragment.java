/*
 * Shows one pager page. It keeps the TML element it was created with and its section number in its
 * arguments, inflates the pager_content layout, and later adds the element's rendered Box into
 * that layout.
 */
package com.valbetor.tepagingwidget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;

@SuppressLint("ValidFragment")
public class PagerFragment extends Fragment {
	
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	/**
	 * Set only through the one-argument constructor; an instance made through the no-argument
	 * constructor has a null element and shows an empty page.
	 */
	private TmlElement view;

	public static PagerFragment newInstance(int sectionNumber, TmlElement view) {
		PagerFragment fragment = new PagerFragment(view);
		
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public PagerFragment() {
		
	}
	
	public PagerFragment(TmlElement view) {
		this.view = view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		getArguments().getInt(ARG_SECTION_NUMBER);

		// Passing false leaves attaching the page view to the pager.
		final View rootView = inflater.inflate(
				R.layout.pager_content, container, false);
	
		if(container != null && container.getHandler() != null && view != null)
		{
			// The box is attached on the container's queue after onCreateView returns. Without a
			// container, handler or element, the page stays empty.
			container.getHandler().post(new Runnable() {

				@Override
				public void run() {
					Box object = view.getRenderable();
					
					((FrameLayout)rootView).addView(object);
				}
			});
		}
		// The page fills the pager width and takes its height from its content.
		rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.WRAP_CONTENT));
		
		return rootView;
	}
}
