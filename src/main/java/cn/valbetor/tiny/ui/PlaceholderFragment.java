/*
 * A Fragment that shows one existing View as a pager page, which it holds in a field; newInstance
 * also stores the page index in its arguments. onCreateView inflates pager_content. If the content
 * already has a parent, that parent is returned as the page instead. Otherwise the content is
 * added to the inflated FrameLayout on the container's handler, after the view is returned. A
 * fragment made with the no-argument constructor has no content and shows only the empty layout.
 */
package cn.valbetor.tiny.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.valbetor.tiny.R;

/**
 * A placeholder fragment containing a simple view.
 */
@SuppressLint("ValidFragment")
public class
        PlaceholderFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private View content;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static PlaceholderFragment newInstance(int sectionNumber, View content) {
		PlaceholderFragment fragment = new PlaceholderFragment(content);
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public PlaceholderFragment() {
	}

	public PlaceholderFragment(View content) {
		this.content = content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		int i = getArguments().getInt(ARG_SECTION_NUMBER);
		View rootView = inflater.inflate(R.layout.pager_content, container, false);
		if(this.content == null){
			return rootView;
		}
		// A content view that is already attached is not moved; its current parent becomes the
		// page view.
		if(this.content.getParent() != null){
			rootView = (View) this.content.getParent();		
		}else{
			final View placeholder = rootView;
			// The content is added on a later pass of the container's handler, so the page is
			// empty when it is first returned.
			container.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					((FrameLayout)placeholder).addView(content);
				}
			});
			// The page fills the width but is only as tall as its content.
			rootView.setLayoutParams(new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		return rootView;
	}
}
