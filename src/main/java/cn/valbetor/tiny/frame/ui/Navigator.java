/*
 * Hosts a tabbed page navigator as a view: each tab owns a Stack of page fragments in
 * fragmentStackList, root at the bottom, and seletedIndex picks the tab shown. The constructor
 * builds stack 0 from the element's first page child; addFragment appends further tab roots,
 * attached hidden on a staggered delay. Script calls (push, pop, popToPage, popToTop, load,
 * switchNavigator) change the selected stack and run matching FragmentManager transactions into
 * one content container. topFragment tracks the page on screen and drives toggleTabbar, and most
 * calls index the selected stack, so a stack must exist there first.
 */
package cn.valbetor.tiny.frame.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.StateListenerAdapter;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.TinyFrame;
import cn.valbetor.tiny.frame.dom.Node2;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.frame.dom2.FullSizeElement;
import cn.valbetor.tiny.frame.dom2.NavigatorItemElement;
import cn.valbetor.tiny.frame.script.Page;
import cn.valbetor.tiny.frame.script.Tabbar;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tinyframe.R;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Navigator extends BoxView {
	private static final String TAG = "Navigator UI";
	/**
	 * Activity context; each transaction casts it to FragmentActivity to reach the support
	 * FragmentManager, and onDestroy sets it to null after tearing down.
	 */
	private Context context;
	private final FrameElement element;
	/**
	 * Page treated as on screen; push sets it to the new page before that page is in any stack,
	 * and pop or switchNavigator may set it to a PlaceholderFragment built with a null context.
	 */
	public PlaceholderFragment topFragment;
	/**
	 * One stack per tab in creation order: index 0 from the constructor, then one per addFragment
	 * call; the bottom entry is that tab's root page.
	 */
	public final List<Stack<Fragment>> fragmentStackList = new ArrayList<Stack<Fragment>>();
	public int seletedIndex = 0;
	/**
	 * Read once from the application and passed to every PlaceholderFragment this navigator
	 * creates.
	 */
	private int frameIndex = 0;

	private static final int FRAGMENT_CONTENT_ID = R.id.content;

	// 进去卡片翻转效果
	public static final int card_flip_horizontal_right_in = R.anim.card_flip_horizontal_right_in;
	public static final int card_flip_horizontal_left_out = R.anim.card_flip_horizontal_left_out;

	// 返回卡片翻转效果
	private static final int card_flip_horizontal_left_in = R.anim.card_flip_horizontal_left_in;
	private static final int card_flip_horizontal_right_out = R.anim.card_flip_horizontal_right_out;

	// 进去卡片翻转效果
	public static final int card_flip_vertical_right_in = R.anim.card_flip_vertical_right_in;
	public static final int card_flip_vertical_left_out = R.anim.card_flip_vertical_left_out;

	// 返回卡片翻转效果
	private static final int card_flip_vertical_left_in = R.anim.card_flip_vertical_left_in;
	private static final int card_flip_vertical_right_out = R.anim.card_flip_vertical_right_out;

	// 向左滑动效果
	private static final int slide_fragment_right_in = R.anim.push_right_in;
	private static final int slide_fragment_left_out = R.anim.push_left_out;

	// 返回左滑动效果
	private static final int slide_fragment_left_in = R.anim.push_left_in;
	private static final int slide_fragment_right_out = R.anim.push_right_out;

	// 从下而上效果
	private static final int slide_fragment_bottom_in = R.anim.push_bottom_in;
	private static final int slide_fragment_bottom_out = R.anim.push_bottom_out;

	// 从上而下效果
	private static final int slide_fragment_top_in = R.anim.push_up_in;
	private static final int slide_fragment_top_out = R.anim.push_up_out;

	public Navigator(final Context context, final FrameElement element) {
		super(context, element);
		this.context = context;
		this.element = element;
		frameIndex = BaseTinyApplication.getInstance().getFrameIndex();
		TinyLog.d(TAG, context + " frameIndex:" + frameIndex);
		Node2 childPage = null;
		// Only the first child tagged page is used; without one, url stays null and no stack is
		// created.
		for (Node2 childNode : element.getChildren()) {
			if (childNode.getTagName().equals("page")) {
				childPage = childNode;
				break;
			}
		}
		String url = null;
		if (childPage != null) {
			url = childPage.getAttribute("url");
		}

		// Registers the script-side Navigator, Page and Tabbar classes through Tiny before the
		// root page is created.
		Tiny.defineWindowEmbedClass(cn.valbetor.tiny.frame.script.Navigator.class);
		Tiny.defineWindowEmbedClass(Page.class);
		Tiny.defineWindowEmbedClass(Tabbar.class);

		// instanceof is false for null, so with no page child or a page of another type
		// fragmentStackList stays empty, and getSize then reports 0.
		if (childPage instanceof FullSizeElement) {
			try {
				// Relative urls resolve against the frame's base URL, for example base
				// dir/index.tml with home.tml gives dir/home.tml.
				final URL tpl = this.element.getFrameContext().getBaseURL().toURI().resolve(url).toURL();
				final PlaceholderFragment fragment = new PlaceholderFragment(context, tpl, this.element.getFrameContext(), null, false, null, false, 0,
						frameIndex);
				fragment.needDidAppear = true;
				topFragment = fragment;
				// The transaction is posted to run later, but the stack below is filled at once,
				// so tab 0 exists before the fragment is attached.
				handler.post(new Runnable() {

					public void run() {
						FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						if (!fragment.isAdded()) {
							transaction.replace(FRAGMENT_CONTENT_ID, fragment);
						}
						if (fragment.isHidden()) {
							transaction.show(fragment);
						}
						transaction.commitAllowingStateLoss();
					}
				});

				Stack<Fragment> fragmentStack = new Stack<Fragment>();
				fragmentStack.add(fragment);
				fragmentStackList.add(fragmentStack);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

	}

	private void checkDrawer() {
		if (getSize() == 1) {
			element.getFrameContext().enableDrawer(true);
		}
	}

	/**
	 * Pops pages off stack index until one remains, or none when isAll, removing them in one
	 * transaction and closing each keyboard; a stack of 4 with isAll false loses 3. Errors are
	 * printed and ignored.
	 */
	private void clear(boolean isAll, int index) {
		try {
			int until = 1;
			if (isAll) {
				until = 0;
			}
			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			Stack<Fragment> tempFragmentStack = fragmentStackList.get(index);
			while (tempFragmentStack.size() > until) {
				PlaceholderFragment fragment = (PlaceholderFragment) tempFragmentStack.pop();
				transaction.remove(fragment);
				try {
					fragment.tiny.closeKeyBoard();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			transaction.commitAllowingStateLoss();
			// topFragment follows only the selected tab; trimming another tab leaves it as is.
			if (index == seletedIndex) {
				topFragment = tempFragmentStack.isEmpty() ? null : (PlaceholderFragment) tempFragmentStack.peek();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param all
	 *            true：全部fragment都隐藏,<br />
	 *            <br />
	 *            false:除最后一个，其他都隐藏
	 */
	private void hide(boolean all) {
		try {
			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// Acts on the selected stack from bottom to top; when all is false the entry at size -
			// 1 is skipped.
			int until = fragmentStackList.get(seletedIndex).size();
			if (!all) {
				--until;
			}
			for (int i = 0; i < until; i++) {
				transaction.hide(fragmentStackList.get(seletedIndex).get(i));
			}
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from the push listener when the page's script or template loads or loading fails; it
	 * detaches the listener, then adds the page to the tab it was pushed on if that index still
	 * has a stack.
	 */
	private void loadViewFinish(final PlaceholderFragment fragment, final int index) {
		fragment.setStateListener(null);
		// The page joins the stack of the tab it was pushed on, even if another tab is now selected.
		if (index > -1 && index < fragmentStackList.size() && fragmentStackList.get(index) != null) {
			fragmentStackList.get(index).add(fragment);
			// The tab changed while loading, so the page is hidden to keep it off the visible tab.
			if (index != seletedIndex) {
				FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
				transaction.hide(fragment);
				transaction.commitAllowingStateLoss();
			}
			// After 600 ms plus the fragment's delay, if that tab is still selected, every page
			// under the new top is hidden.
			handler.postDelayed(new Runnable() {

				public void run() {
					if (index == seletedIndex) {
						hide(false);
					}
				}
			}, 600 + fragment.getDelay());
		}

	}

	/**
	 * Maps an animate name to an enter and exit animation pair, compared case-insensitively; null
	 * or an unknown name leaves the transaction without custom animations. Only pop uses it, so
	 * each pair is a return variant.
	 */
	private void setAnimation(FragmentTransaction transaction, String animate) {
		if ("slideFromTop".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(slide_fragment_top_in, slide_fragment_top_out);
		} else if ("slideFromBottom".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(slide_fragment_bottom_in, slide_fragment_bottom_out);
		} else if ("slideFromRight".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(slide_fragment_left_in, slide_fragment_right_out);
		} else if ("slideFromLeft".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(slide_fragment_right_in, slide_fragment_left_out);
		} else if ("flipHorizontal".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(card_flip_horizontal_left_in, card_flip_horizontal_right_out);
		} else if ("flipVertical".equalsIgnoreCase(animate)) {
			transaction.setCustomAnimations(card_flip_vertical_left_in, card_flip_vertical_right_out);
		}
	}

	/**
	 * Looks two levels up from this element; only a NavigatorItemElement there reaches the tab
	 * bar, a RadioGroupFrameView. forceHide hides it outright; otherwise a PlaceholderFragment's
	 * isHideTabBar picks hide or show, and any other fragment leaves it unchanged.
	 */
	private void toggleTabbar(Fragment fragment, boolean forceHide) {
		final Node2 parentElement = element.getParent().getParent();
		if (parentElement instanceof NavigatorItemElement) {

			if (forceHide) {
				((RadioGroupFrameView) ((NavigatorItemElement) parentElement).getView()).hide();
			} else {
				if (fragment instanceof PlaceholderFragment) {
					PlaceholderFragment tempFragment = (PlaceholderFragment) fragment;
					if (tempFragment.isHideTabBar()) {
						((RadioGroupFrameView) ((NavigatorItemElement) parentElement).getView()).hide();
					} else {
						((RadioGroupFrameView) ((NavigatorItemElement) parentElement).getView()).show();
					}
				}

			}
		}

	}

	/**
	 * Appends one more tab, taking the page url from the given element but resolving it against
	 * this navigator's base URL.
	 */
	public void addFragment(final FrameElement element) {
		Node2 childPage = null;
		for (Node2 childNode : element.getChildren()) {
			if (childNode.getTagName().equals("page")) {
				childPage = childNode;
				break;
			}
		}
		String url = null;
		if (childPage != null) {
			url = childPage.getAttribute("url");
		}
		// The delay is the number of tabs already present, so the second tab attaches after 500 ms
		// and the third after 1000 ms; the same value goes to the fragment.
		final int delay = fragmentStackList.size();
		if (childPage instanceof FullSizeElement) {
			try {
				final URL tpl = this.element.getFrameContext().getBaseURL().toURI().resolve(url).toURL();
				final PlaceholderFragment fragment = new PlaceholderFragment(context, tpl, element.getFrameContext(), null, false, null, false, delay,
						frameIndex);
				handler.postDelayed(new Runnable() {

					public void run() {
						TinyLog.i(TAG, "addFragment:" + delay * 500L);
						if (!fragment.isAdded()) {
							FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
							transaction.add(FRAGMENT_CONTENT_ID, fragment);

							// The new tab's root is attached hidden and marked not visible to the
							// user, so it is added without being shown.
							fragment.setUserVisibleHint(false);
							transaction.hide(fragment);

							transaction.commitAllowingStateLoss();
						}
					}
				}, delay * 500L);
				// The stack is added now, before the delayed attach, so tab indexes follow call
				// order.
				Stack<Fragment> fragmentStack = new Stack<Fragment>();
				fragmentStack.add(fragment);
				fragmentStackList.add(fragmentStack);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Empties every stack into one removal transaction, marking each PlaceholderFragment
	 * destroyed; the list and topFragment are reset even when the transaction step throws.
	 */
	public void destory() {
		try {
			if (context != null && fragmentStackList.size() > 0) {
				FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
				for (int i = 0; i < fragmentStackList.size(); i++) {
					Stack<Fragment> fragmentStack = fragmentStackList.get(i);
					while (fragmentStack.size() > 0) {
						Fragment fragment = fragmentStack.pop();
						if (fragment instanceof PlaceholderFragment) {
							topFragment = (PlaceholderFragment) fragment;
							((PlaceholderFragment) fragment).setDestroy(true);
						}
						transaction.remove(fragment);
					}
					fragmentStack.clear();
				}
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fragmentStackList.clear();
		topFragment = null;
	}

	public void didAppear() {
		if (topFragment != null) {
			topFragment.didAppear();
		}
	}

	/**
	 * Size of the selected tab's stack, or 0 when fragmentStackList has no entry at seletedIndex,
	 * since the exception is caught.
	 */
	public int getSize() {
		int size = 0;
		try {
			size = fragmentStackList.get(seletedIndex).size();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * Drops every page above the selected tab's root, then points the root at the new url and
	 * reloads and shows it.
	 */
	public void load(V8Object options, int... index) {
		try {
			clear(false, seletedIndex);
			String url = options.getObject("page").getString("url");
			TinyLog.i(TAG, "load " + url + " ");
			// After clear this peek is the root, so the url resolves relative to the root page.
			URL baseURL = ((PlaceholderFragment) fragmentStackList.get(seletedIndex).peek()).getURL();
			final URL tempURL = baseURL.toURI().resolve(url).toURL();
			Stack<Fragment> fragmentStack = fragmentStackList.get(seletedIndex);
			if (!fragmentStack.empty()) {
				PlaceholderFragment fragment = (PlaceholderFragment) fragmentStack.peek();
				topFragment = fragment;
				topFragment.setUrl(tempURL);
				topFragment.reload();
				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				TinyLog.i(TAG, "tmlid:" + fragment.tmlId);
				if (!fragment.isAdded()) {
					transaction.add(FRAGMENT_CONTENT_ID, fragment);
				}
				transaction.show(fragment);
				// Resumes layout that push may have paused when a page hiding the tab bar covered
				// this one.
				fragment.tiny.getTinyConfig().DO_NOT_LAYOUT = false;
				transaction.commitAllowingStateLoss();
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destory();
		// After this, any method that builds a transaction fails on the null context; destory
		// alone checks for it.
		context = null;
	}

	public void pop(V8Object options, int... index) {
		TinyLog.i(TAG, "pop");
		// With only the root left nothing is popped; the back action goes to
		// TinyFrame.onBackListener, if set, with the root's URL, or null for a page that is not a
		// PlaceholderFragment.
		if (fragmentStackList.get(seletedIndex).size() <= 1) {
			// 不能pop根节点，要退出应用提专场回到Android
			try {
				Fragment currentFragment = fragmentStackList.get(seletedIndex).peek();
				if (TinyFrame.onBackListener != null) {
					URL currentURL = null;
					if (currentFragment != null && currentFragment instanceof PlaceholderFragment) {
						currentURL = ((PlaceholderFragment) currentFragment).getURL();
					}
					TinyFrame.onBackListener.onBackPressed(currentURL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// Default exit animation; options.animate replaces it, and if reading it throws the
			// default stays.
			String anim = "slideFromRight";
			try {
				if (options != null && !options.isReleased()) {
					anim = options.getString("animate");
				}
				TinyLog.i(TAG, "pop animate:" + anim);
			} catch (Exception e) {
			}
			setAnimation(transaction, anim);
			// The popped page is removed in one commit and the page below is shown in a second,
			// each with its own transaction.
			Fragment fragment = fragmentStackList.get(seletedIndex).pop();
			transaction.remove(fragment);

			transaction.commitAllowingStateLoss();
			try {
				((PlaceholderFragment) fragment).tiny.closeKeyBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
			if (!fragmentStackList.get(seletedIndex).empty()) {
				Fragment tempFragment = fragmentStackList.get(seletedIndex).peek();
				if (!tempFragment.isAdded()) {
					transaction.add(FRAGMENT_CONTENT_ID, tempFragment);
				}
				transaction.show(tempFragment);
				if (tempFragment instanceof PlaceholderFragment) {
					((PlaceholderFragment) tempFragment).tiny.getTinyConfig().DO_NOT_LAYOUT = false;
					topFragment = (PlaceholderFragment) tempFragment;
				} else {
					// For a top that is not a PlaceholderFragment, topFragment becomes a new
					// PlaceholderFragment with a null context, the previous page's URL and
					// TinyConfig.IM_PAGE_INDEX, never attached here.
					topFragment = new PlaceholderFragment(null, topFragment.getURL(), null, null, true, null, false, TinyConfig.IM_PAGE_INDEX, frameIndex);
				}
			}
			transaction.commitAllowingStateLoss();

			toggleTabbar(topFragment, false);
		}

	}

	/**
	 * Pops pages until the top's tmlId equals options.id or only the root is left; for A, B, C, D
	 * with B's id, D and C go. An id no page has ends at the root.
	 */
	public void popToPage(V8Object options, int... index) {
		String id = (String) options.get("id");
		TinyLog.i(TAG, "popToPage " + id);
		try {
			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			while (fragmentStackList.get(seletedIndex).size() > 1) {
				PlaceholderFragment fragment = (PlaceholderFragment) fragmentStackList.get(seletedIndex).peek();
				if (id.equals(fragment.tmlId)) {
					break;
				}
				fragment = (PlaceholderFragment) fragmentStackList.get(seletedIndex).pop();
				transaction.remove(fragment);
				try {
					fragment.tiny.closeKeyBoard();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Removals commit first; the surviving top is then added if needed, shown and allowed
			// to lay out in a second transaction.
			transaction.commitAllowingStateLoss();
			FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
			transaction = fragmentManager.beginTransaction();
			if (!fragmentStackList.get(seletedIndex).empty()) {
				PlaceholderFragment fragment = (PlaceholderFragment) fragmentStackList.get(seletedIndex).peek();
				TinyLog.i(TAG, "tmlid:" + fragment.tmlId);
				if (!fragment.isAdded()) {
					transaction.add(FRAGMENT_CONTENT_ID, fragment);
				}
				transaction.show(fragment);
				fragment.tiny.getTinyConfig().DO_NOT_LAYOUT = false;
				topFragment = fragment;
			}
			transaction.commitAllowingStateLoss();

			toggleTabbar(topFragment, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * With a tab index other than the selected one, that tab is only trimmed to its root, with no
	 * show or tab bar change; otherwise the selected tab is trimmed and its root shown.
	 */
	public void popToTop(V8Object options, int... indexes) {
		TinyLog.i(TAG, "popToTop");
		if (indexes != null && indexes.length > 0 && indexes[0] != seletedIndex) {
			clear(false, indexes[0]);
		} else {
			clear(false, seletedIndex);
			Stack<Fragment> fragmentStack = fragmentStackList.get(seletedIndex);
			if (!fragmentStack.empty()) {
				PlaceholderFragment fragment = (PlaceholderFragment) fragmentStack.peek();
				topFragment = fragment;
				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				TinyLog.i(TAG, "tmlid:" + fragment.tmlId);
				if (!fragment.isAdded()) {
					transaction.add(FRAGMENT_CONTENT_ID, fragment);
				}
				transaction.show(fragment);
				fragment.tiny.getTinyConfig().DO_NOT_LAYOUT = false;
				transaction.commitAllowingStateLoss();
			}

			toggleTabbar(topFragment, false);
		}

	}

	/**
	 * The seletedIndex parameter, the tab to push onto, shadows the field of the same name. The
	 * current top's keyboard is closed first, and failure there is only printed.
	 */
	public void push(V8Object options, final int seletedIndex) {

		try {
			topFragment.tiny.closeKeyBoard();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			V8Object pageOptions = options.getObject("page");
			String url = pageOptions.getString("url");
			TinyLog.i(TAG, "push" + url + " " + options.get("animate"));
			// Pushing onto a tab that is not selected: the url resolves against that tab's top
			// page, and the page is attached and stacked at once, with no load listener and no tab
			// bar change.
			if (seletedIndex != this.seletedIndex) {
				Fragment fragment = fragmentStackList.get(seletedIndex).peek();
				final URL tpl = ((PlaceholderFragment) fragment).getURL().toURI().resolve(url).toURL();
				boolean disableTabbar = false;
				// hidesTabBar counts only when present and not undefined; otherwise the page keeps
				// the tab bar.
				if (pageOptions.contains("hidesTabBar")) {
					if (pageOptions.get("hidesTabBar") != V8.getUndefined()) {
						disableTabbar = pageOptions.getBoolean("hidesTabBar");
					}
				}

				String errorPage = null;
				if (options.contains("errorPage")) {
					errorPage = options.getString("errorPage");
				}
				final PlaceholderFragment fragment1 = new PlaceholderFragment(context, tpl, element.getFrameContext(), options, true, errorPage,
						disableTabbar, seletedIndex, frameIndex);
				if (pageOptions.contains("disableGestureBack")) {
					// The value's text goes through parseBoolean, so only true in any letter case
					// turns it on.
					fragment1.setDisableGestureBack(Boolean.parseBoolean(pageOptions.get("disableGestureBack").toString()));
				}
				fragment1.needDidAppear = true;
				if (!fragment1.isAdded()) {
					FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.add(FRAGMENT_CONTENT_ID, fragment1);
					transaction.commitAllowingStateLoss();
				}
				fragmentStackList.get(seletedIndex).add(fragment1);
			} else {
				// On the selected tab the url resolves against topFragment, which may be a page
				// still loading from an earlier push.
				final URL tempURL = topFragment.getURL().toURI().resolve(url).toURL();
				boolean disableTabbar = false;
				if (pageOptions.contains("hidesTabBar")) {
					if (pageOptions.get("hidesTabBar") != V8.getUndefined()) {
						disableTabbar = pageOptions.getBoolean("hidesTabBar");
					}
				}

				String errorPage = null;
				if (options.contains("errorPage")) {
					errorPage = options.getString("errorPage");
				}
				final PlaceholderFragment fragment = new PlaceholderFragment(context, tempURL, element.getFrameContext(), options, true, errorPage,
						disableTabbar, seletedIndex, frameIndex);
				if (pageOptions.contains("disableGestureBack")) {
					fragment.setDisableGestureBack(Boolean.parseBoolean(pageOptions.get("disableGestureBack").toString()));
				}
				fragment.needDidAppear = true;
				// On the current tab the fragment joins the stack only once loading finishes or
				// fails. Until then topFragment is not the stack's top, so pop and getSize do not
				// see the new page. The tab is taken now, since another may be selected by then.
				final int pushedIndex = seletedIndex;
				fragment.setStateListener(new StateListenerAdapter() {
					@Override
					public void loadJSSuccess() {
						loadViewFinish(fragment, pushedIndex);
					}

					@Override
					public void loadTmlSuccess() {
						loadViewFinish(fragment, pushedIndex);
					}

					@Override
					public void loadFail() {
						loadViewFinish(fragment, pushedIndex);
					}

				});

				if (!fragment.isAdded()) {
					FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.add(FRAGMENT_CONTENT_ID, fragment);
					transaction.commitAllowingStateLoss();
				}

				// 当前页面显示底栏而新页面隐藏底栏时，暂停当前页面的布局
				try {
					boolean topTabhidden = topFragment.isHideTabBar();
					boolean tempTabhidden = fragment.isHideTabBar();
					if (!topTabhidden && tempTabhidden) {
						topFragment.tiny.getTinyConfig().DO_NOT_LAYOUT = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					TinyLog.log(e, 1);
				}
				topFragment = fragment;
				toggleTabbar(topFragment, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without changing anything when the target tab's top page is not ready.
	 * Otherwise the old tab's pages are hidden, seletedIndex moves, and the target's top is shown,
	 * made user-visible and becomes topFragment; an exception in the transaction also returns
	 * false.
	 */
	public boolean switchNavigator(FrameElement element, int index) {
		TinyLog.i(TAG, "setSelectedIndex:" + index);
		boolean reading = true;
		Fragment tempFragment = fragmentStackList.get(index).peek();
		if (tempFragment instanceof PlaceholderFragment) {
			if (!((PlaceholderFragment) tempFragment).isTinyReady()) {
				// 当前页面未加载完成，不允许切换
				TinyLog.i(TAG, "switchNavigator，tml未加载完全");
				reading = false;
				return reading;
			}
		}
		// Must run before seletedIndex changes, since hide acts on the selected stack and so hides
		// the outgoing tab.
		hide(true);
		seletedIndex = index;
		FrameElement pageEle = (FrameElement) this.element.getElementsByTagName("page").get(0);
		try {
			FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			String url = pageEle.getAttribute("url");

			tempFragment.setUserVisibleHint(true);
			if (!tempFragment.isAdded()) {
				transaction.add(FRAGMENT_CONTENT_ID, tempFragment);
				// A fragment not yet attached is added and put on the back stack; one already
				// attached is only shown if hidden.
				transaction.addToBackStack(null);
			}
			if (tempFragment.isHidden()) {
				transaction.show(tempFragment);
			}

			transaction.commitAllowingStateLoss();
			if (tempFragment instanceof PlaceholderFragment) {
				topFragment = (PlaceholderFragment) tempFragment;
			} else {
				topFragment = new PlaceholderFragment(null, topFragment.getURL(), null, null, true, null, false, TinyConfig.IM_PAGE_INDEX, frameIndex);
			}

			toggleTabbar(tempFragment, false);
		} catch (Exception e) {
			e.printStackTrace();
			reading = false;
		}

		return reading;
	}
}
