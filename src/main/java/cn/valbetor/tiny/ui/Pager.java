/*
 * Shows each child Box as one page of a swipeable pager, handing each box over as the content of a
 * PlaceholderFragment. The constructor only posts the setup work to the handler: it builds the
 * pager, picks a fragment manager, sets the auto-scroll interval, attaches the adapter and adds
 * the pager to this box. The boxes list is the adapter's only data. addBox and setPage also post
 * to the same handler, so they are queued behind the setup and find viewPager and adapter already
 * built. Page changes go to the element after 400 ms, scrolls go at once, and "noNext" fires when
 * a swipe is tried past the last page.
 */
package cn.valbetor.tiny.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.adapter.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class Pager extends Box {
	private int pagerId = 998;
	PageAdapter adapter;
	AutoScrollViewPager viewPager;
	private int selectedIndex = 0;
	/**
	 * Holds the Box pages in display order; PageAdapter reads its size and items, and both addBox
	 * methods change it only on the handler.
	 */
	private List boxes = null;

	public Pager(final Context context,final TmlElement element) {
		super(context, element);
		this.element = element;
		boxes = new ArrayList<Box>();

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				viewPager = new AutoScrollViewPager(context);
				viewPager.setMargin = false;
				
				// The context must be an Activity or this cast throws. When a fragment with
				// TinyConfig.FRAGMENT_ID exists, the page fragments go into its child manager on
				// API 17 and later so they nest inside it; otherwise the activity's manager is
				// used.
				android.app.Fragment fragment = ((Activity) context).getFragmentManager().findFragmentById(TinyConfig.FRAGMENT_ID);
				FragmentManager fm;
				if (fragment == null) {
					fm = ((Activity) context).getFragmentManager();
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						fm = fragment.getChildFragmentManager();
					} else {
						fm = fragment.getFragmentManager();
					}
				}
				TinyLog.i("Pager","Pager FragmentManager:" + fm);
				adapter = new PageAdapter(fm);
				// A fragment state pager adapter places its fragments into the pager by view id,
				// so the pager needs an id before the adapter is set: a generated one on API 17
				// and later, a fixed resource id before that.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					viewPager.setId(View.generateViewId());
				} else {
					viewPager.setId(R.id.pager_viewpager_id);
				}
				// Keeps up to 999 pages on each side of the current one alive, so page fragments
				// are not torn down while swiping.
				viewPager.setOffscreenPageLimit(999);
				// "time" is in seconds, e.g. "5" gives a 5000 ms interval, and a non-numeric value
				// falls back to 3000 ms. An empty value sets no interval, but auto-scroll still
				// starts whenever the attribute is present.
				if (element.getAttribute("time") != null) {
					try {
						String str = element.getAttribute("time");
						if (!TextUtils.isEmpty(str)) {
							int t = Integer.parseInt(str);
							viewPager.setInterval(t * 1000);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						viewPager.setInterval(3000);
					}
					viewPager.startAutoScroll();
				}
				viewPager.setAdapter(adapter);

				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				    // 1: offset shrinking, -1: offset growing, 0: not moving
				    private int scrollDirection = 0;
				    private boolean dragging = false;
				    // Starts at -1, so the first drag callback with offset 0 or more counts as a
				    // growing offset (-1).
				    private int lastOffsetPixels = -1;
					private int currentPosition = 0;

					@Override
					public void onPageSelected(final int position) {

						currentPosition = position;
						// The element is told of the new page 400 ms after selection, using the
						// position captured when the page was selected.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								element.onpaged(position);
							}
						}, 400);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
                        TinyLog.i("Pager", "onPageScrolled:" + arg0 +", positionOffset:"+ arg1 +", positionOffset:" + arg2);
                        // Direction only changes while the user is dragging and keeps its last
                        // value while the pager settles. For example, an offset going from 120 to
                        // 80 sets 1, and an unchanged offset sets 0.
                        if(dragging){
                            if(lastOffsetPixels > arg2){
                                scrollDirection = 1;
                            }else if(lastOffsetPixels < arg2){
                                scrollDirection = -1;
                            }else if(lastOffsetPixels == arg2){
                                scrollDirection = 0;
                            }
                        }
					    lastOffsetPixels = arg2;
                        element.onScroll(arg0, arg1, arg2);
                    }

				    @Override
				    public void onPageScrollStateChanged(int state) {
				        TinyLog.i("Pager", "onPageScrollStateChanged,state="+state);
				        if(state == ViewPager.SCROLL_STATE_DRAGGING){
				            dragging = true;
				        }else{
				            dragging = false;
				        }

				        // This is true only when the pager comes to rest on the last page and the
				        // last drag step left the offset unchanged. For example, with 3 boxes,
				        // dragging page 2 keeps the offset at 0, so going idle sends "noNext".
				        if (boxes!=null &&boxes.size() > 0 && boxes.size() - 1 == currentPosition
				                 && scrollDirection == 0 && state == ViewPager.SCROLL_STATE_IDLE) {
				                element.onEmbedEvent("noNext");
				        }
				    }
		         });

				addView(viewPager);
			}
		});
		
	}
	
	public void setPage(final int pageIndex) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Ignores the request if the pager has not been built yet.
				if(viewPager != null)
					
					viewPager.setCurrentItem(pageIndex);
			}
		});
	}
	
	@Override
	public void addBox(final Box box) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				boxes.add(box);
				TinyLog.i("Pager", box.getMeasuredWidth() + " box.getMeasuredWidth()---------" + String.valueOf(box));
				// notifyDataSetChanged makes the adapter re-read getCount, so the new box appears
				// as a page. This relies on the adapter having been created by the earlier posted
				// setup.
				adapter.notifyDataSetChanged();
				viewPager.invalidate();
			}
		});
	}
	
	@Override
	public void addBox(final Box box, final int index) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Uses ArrayList's insert, so the index must be between 0 and the current size or
				// this throws when the runnable runs.
				boxes.add(index, box);

				adapter.notifyDataSetChanged();
				viewPager.invalidate();
			}
		});
	}
	
	@Override
	public void removeBox(Box box) {
		
	}

	public class PageAdapter extends SmartFragmentStatePagerAdapter {
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Each page fragment is built around the Box view at the same index; the index is also
			// stored in the fragment's arguments.
			Fragment fragment = PlaceholderFragment.newInstance(i, (View) boxes.get(i));
			return fragment;
		}

		@Override
		public int getCount() {
			// Reports 0 pages while boxes is null.
			return boxes != null ? boxes.size(): 0;
		}
	}

}
