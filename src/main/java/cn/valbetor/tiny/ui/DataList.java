/*
 * A list widget built on a pull-to-refresh ListView whose rows come from a script data array.
 * Setup is posted to the handler. It picks the refresh animation from child "loading" or
 * "refreshTop" tags and installs top and bottom refresh listeners that call the element's onTop or
 * onBottom, or end the refresh. It builds ListAdapter3 for "datalist" nodes and ListAdapter2
 * otherwise, and reports scroll offsets to the element. setData, appendData and insertData twin
 * their V8 arrays and post the adapter work to the same handler, queued after the setup task.
 * release frees the adapter and the swipe-button array.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;
import cn.valbetor.tiny.ui.swipe.menu.SwipeMenuItem;
import cn.valbetor.tiny.ui.swipe.listener.OnMenuItemClickListener;
import cn.valbetor.tiny.ui.swipe.listener.SwipeMenuCreator;
import cn.valbetor.tiny.ui.list.BaseDataAdapter;
import cn.valbetor.tiny.ui.list.ListAdapter2;
import cn.valbetor.tiny.ui.list.ListAdapter3;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.DrawUtils;
import cn.valbetor.tiny.util.ToastUtil;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class DataList extends CBox {

	/**
	 * Used only when slideable is false, to swallow scroll and fling gestures in
	 * onInterceptTouchEvent.
	 */
	protected GestureDetector gestureDetector;
    private Context hostContext;
    private  TmlElement element;
	/**
	 * Null until the posted setup task has run.
	 */
	public PullToRefreshListView refreshListView;
	private BaseDataAdapter adapter;
	/**
	 * Stays null when neither a loading nor a refreshTop tag exists; startRefreshing compares it
	 * with CUSTOM_MIX.
	 */
	private  PullToRefreshBase.AnimationStyle animationStyle;

	public DataList(final Context context, final TmlElement element) {
		super(context, element);
		hostContext = context;
        this.element = element;
		handler.post(new Runnable() {
			public void run() {

                try {
                    // In IDE debug mode, warns when the template's first child has more than one
                    // child. Exceptions from missing children are only printed.
                    if(TinyConfig.DEBUG_WITH_IDE){
                        Node node = element.getChildNodes().get(0);
                        if(node.getChildNodes().size()>1){
                          ToastUtil.showToast(element.getContext().context,"list的template中有多个子元素错乱,你需要一个容器标签包裹他们",Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                   e.printStackTrace();
                }

				List<Node> loading = element.getElementsByTagName("loading");
				List<Node> refreshTop = element.getElementsByTagName("refreshTop");
				// A loading tag wins over refreshTop. Only CUSTOM_MIX also allows scrolling while
				// a refresh runs.
				if(loading.size()>0){
					animationStyle = PullToRefreshBase.AnimationStyle.CUSTOM;
					refreshListView = new PullToRefreshListView(context, PullToRefreshBase.Mode.BOTH, animationStyle, element);
				}else if(refreshTop.size()>0){
					animationStyle = PullToRefreshBase.AnimationStyle.CUSTOM_MIX;
					refreshListView = new PullToRefreshListView(context, PullToRefreshBase.Mode.BOTH, animationStyle, element);
					refreshListView.setScrollingWhileRefreshingEnabled(true);
				}else{
					refreshListView = new PullToRefreshListView(context, element);
				}
                refreshListView.setPullToRefreshOverScrollEnabled(false);
                refreshListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// DISABLED overrides the BOTH passed to the constructors above.
				refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉刷新,也就是拉到了顶部
                        String x = "downdowndowndowndowndowndown";
						System.out.println(x);
						// With a top handler bound, onTop runs 500 ms later. Without one, the
						// refresh is completed on the next handler turn so the header does not
						// stay in the refreshing state.
						boolean isBindedEvent = element.isBindedEvent("top");
						System.out.println("isBindedEvent top "+isBindedEvent);
						if(isBindedEvent){
							element.getContext().getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									element.onTop();
								}
							}, 500);
						}else{
							element.getContext().getHandler().post(new Runnable() {
								@Override
								public void run() {
									refreshListView.onRefreshComplete();
								}
							});
						}

					}
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉加载,也就是拉到了底部
                        String x = "upupupupupupupupupupupup";
						System.out.println(x);
						// Same scheme as the top: onBottom after 500 ms, or an immediate
						// completion when no bottom handler is bound.
						boolean isBindedEvent = element.isBindedEvent("bottom");
						System.out.println("isBindedEvent bottom "+isBindedEvent);
						if(isBindedEvent){
							element.getContext().getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									element.onBottom();
								}
							}, 500);
						}else{
							element.getContext().getHandler().post(new Runnable() {
								@Override
								public void run() {
									refreshListView.onRefreshComplete();
								}
							});
						}

					}
				});
				// The vertical scrollbar is hidden unless scrollBar is exactly "true".
				if(!"true".equals(element.getAttribute("scrollBar"))) {
					refreshListView.getRefreshableView().setVerticalScrollBarEnabled(false);
				}
				String slideable = element.getAttribute("slideable");
				// Boolean.valueOf yields true only for "true" in any case, so any other non-empty
				// text turns sliding off; an empty or missing attribute keeps the default of true.
				if(!TextUtils.isEmpty(slideable)) {
					DataList.this.slideable = Boolean.valueOf(slideable);
				}
				if("datalist".equals(element.getNodeName())) {
					adapter = new ListAdapter3(context, element, refreshListView);
				}else {
					adapter = new ListAdapter2(context, element, refreshListView);
				}
				refreshListView.setAdapter(adapter);
				ListView listView = refreshListView.getRefreshableView();
				listView.setDivider(null);
				// Removes the divider and gives the row selector a transparent color.
				listView.setSelector(new ColorDrawable(0));
				refreshListView.getRefreshableView().setMotionEventSplittingEnabled(false);
				addView(refreshListView);
				if(adapter.getCount()>=0) {
					adapter.notifyDataSetChanged();
				}
				refreshListView.setFocusable(false);
				refreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if(view instanceof PullToRefreshListView.InternalListView){
							if(adapter instanceof ListAdapter3) {
								((PullToRefreshListView.InternalListView) view).updatePinnedHeader(firstVisibleItem - 1);
								int chooseIndex = ((ListAdapter3) adapter).getSectionIndex(firstVisibleItem - 1);
								refreshListView.setChoose(chooseIndex);
							}
							int offset = computeScrollOffset(view);
							// Pixels become script units by dividing by ratio: 300 px at ratio 2
							// gives 150. onscroll fires only when that value changes, with the
							// view height in the same units.
							offset = (int)(offset/ TinyContext.ratio);
							if(offset!=lastScrollOffset) {
								lastScrollOffset = offset;
								element.onscroll((int) (view.getHeight() / TinyContext.ratio), offset, 0, 0, 0);
							}
						}
					}
				});
				setFocusable(false);
				gestureDetector = new GestureDetector(context, new GestureConsumer());
			}

		});
	}

	private boolean slideable = true;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When sliding is off, GestureConsumer returns true for scroll and fling, so the DataList
		// takes those gestures from the list. Downs are not consumed, so taps still reach the
		// rows.
		return slideable ? super.onInterceptTouchEvent(ev) : gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Brings row position to the top: smoothly when select is true, by a jump otherwise.
	 */
	public void onItemSelected(int position, Boolean select) {
		// Script scrollToY: brings row position to the top, smoothly when asked to animate.
		if (select) {
			refreshListView.getRefreshableView().smoothScrollToPositionFromTop(position, 0);
		} else {
			refreshListView.getRefreshableView().setSelection(position);
		}
	}
	/**
	 * Starts at −1 so an offset of 0 is still reported the first time.
	 */
	private int lastScrollOffset = -1;
	public void setData(final V8Array data) {
		// twin makes a separate handle that must be released on its own; the task hands it to the
		// adapter. If it was released before the task runs, setData is skipped.
		final V8Array dataCopy = data.twin();
				handler.post(new Runnable() {
					public void run() {
						if(dataCopy.isReleased()) return;
						adapter.setData(dataCopy);
					}
				});
	}

	public void appendData(V8Array data) {
		final V8Array dataCopy = data.twin();
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.appendData(dataCopy);
			}
		});
	}


	public void insertData(V8Array data, final int index) {
		final V8Array dataCopy = data.twin();
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed insert is printed and otherwise ignored.
					adapter.insertData(dataCopy, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void completeRefreshDelayed(){
		// Ends the refresh 1000 ms later; completeRefresh below ends it at once, on the caller's
		// thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
			}
		}, 1000);
	}

	public void completeRefresh(){
		refreshListView.onRefreshComplete();
	}

	public void removeItem(int x) {
		adapter.removeItem(x);
	}

	public void removeItem(String id) {
		adapter.removeItem(id);
	}

	public void bindTemplate(String template) {
			adapter.bindTemplate(template);
	}

	public void selectPage(int page, boolean animatie) {
		// Integer division maps pages to rows: pages 20 to 29 all select row 2.
		int index = page / 10;
		refreshListView.getRefreshableView().setSelection(index);
	}

	public void setRefreshTop(V8Object object) {
		// The labels are read before posting, so only plain strings go into the task. Proxy (true,
		// false) targets the header.
		final String textDown = object.getString("textDown");
		final String textUp = object.getString("textUp");
		final String textLoading = object.getString("textLoading");
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshListView.getLoadingLayoutProxy(true, false).setPullLabel(textDown);
				refreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(textLoading);
				refreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(textUp);
			}
		});
	}

	public void startRefreshing() {
		// Skipped for CUSTOM_MIX. Otherwise, after 500 ms, it scrolls to the top, marks the mode
		// as pulling from the start and shows the refreshing state.
		if(animationStyle != PullToRefreshBase.AnimationStyle.CUSTOM_MIX) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshListView.scrollTo(0, 0);
					refreshListView.mCurrentMode = PullToRefreshBase.Mode.PULL_FROM_START;
					refreshListView.setRefreshing();
				}
			}, 500);
		}
	}

	public void setRefreshBottom(V8Object object) {
		final String textDown = object.getString("textDown");
		final String textUp = object.getString("textUp");
		final String textLoading = object.getString("textLoading");
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Proxy (false, true) targets the footer layout.
				refreshListView.getLoadingLayoutProxy(false, true).setPullLabel(textDown);
				refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(textLoading);
				refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(textUp);
			}
		});
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With DO_NOT_LAYOUT set, children keep their current positions.
        if(!element.getContext().getTinyConfig().DO_NOT_LAYOUT) {
            super.onLayout(changed, l, t, r, b);
        }
    }

	class GestureConsumer extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
	}

	@Override
	public void scrollTo(int x, final int y){
		// y is a row index, not pixels. The smooth scroll starts first, and 300 ms later
		// setSelection snaps to the exact row.
		refreshListView.getRefreshableView().smoothScrollToPositionFromTop(y,0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshListView.getRefreshableView().setSelection(y);
			}
		},300);
	}

	private V8Array rightButtons;

	public void setRightBtn(final V8Array buttons_) {
		// Releases the previous twin, so only the newest button array is held.
		if(rightButtons!=null && !rightButtons.isReleased()) {
			rightButtons.release();
		}
		final V8Array buttons = buttons_.twin();
		rightButtons = buttons;
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Runs on each menu creation. The color strings go to Color.parseColor, which
				// throws IllegalArgumentException for text it cannot parse. Width is converted
				// from dip to px; title size is passed as given.
				for (int i = 0; i < buttons.length(); i++) {
					V8Object button = (V8Object) buttons.get(i);
					SwipeMenuItem deleteItem = new SwipeMenuItem(hostContext);
					ColorDrawable bgNormal = new ColorDrawable(Color.parseColor(button.getString("bgColor")));
					ColorDrawable bgFocus = new ColorDrawable(Color.parseColor(button.getString("focusBgColor")));
					deleteItem.setBackground(DrawUtils.addStateDrawable(hostContext, bgNormal, bgFocus,bgFocus));
					deleteItem.setWidth((int) DensityUtil.dip2px(hostContext,button.getInteger("width")));
					deleteItem.setTitle(button.getString("title"));
					deleteItem.setTitleSize(button.getInteger("titleSize"));
					deleteItem.setTitleColor(Color.parseColor(button.getString("titleColor")));
					menu.addMenuItem(deleteItem);
				}

			}
		};
		refreshListView.setMenuCreator(creator);
		refreshListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, final SwipeMenu menu, final int index) {
				// The click reaches the adapter 300 ms later.
				DataList.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.onMenuItemClick(position, menu, index);
					}
				},300);

			}
		});
		((PullToRefreshListView.InternalListView) refreshListView.getRefreshableView()).setSwipeAdapter(adapter);
		if(adapter!=null){
			adapter.setSwipeEnabled(true);
		}
	}

	@Override
	public void release() {
		// Adapter and buttons are released before super.release.
		if(adapter!=null) {
			adapter.release();
		}
		if(rightButtons!=null && !rightButtons.isReleased()) {
			rightButtons.release();
		}
		super.release();
	}

	/**
	 * Estimates the offset by assuming every row has the first visible row's height. Example:
	 * first visible position 4 (shifted to 3), row height 100, top −20 gives 3 × 100 + 20 = 320.
	 */
	public int computeScrollOffset(AbsListView listView){
		int offset = 0;
		View c =listView.getChildAt(0); //this is the first visible row
		if(c!=null) {
			int firstVisiblePosition = listView.getFirstVisiblePosition() - 1;
			int scrollY = -c.getTop();
			offset = firstVisiblePosition*c.getHeight()+scrollY;
		}
		return offset;
	}
}
