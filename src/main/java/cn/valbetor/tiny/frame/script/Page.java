/*
 * Lets page scripts open and close the drawer around the frame view, go back with dismiss, and
 * open another page in a new activity with present. Tiny.frameThreadLocal is a stack of frames:
 * dismiss pops it unless one entry is left, and present with closePrevious swaps in a fresh stack
 * and finishes the activities of the old entries. Errors in dismiss and present are printed, not
 * thrown.
 */
package cn.valbetor.tiny.frame.script;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.TinyActivity;
import cn.valbetor.tiny.frame.TinyFrame;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.TinyLandscapeActivity;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AppActivityManager;

import com.eclipsesource.v8.V8Object;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Stack;

public class Page {
	public static final int REQUEST_CODE_PRESENT = 4001;
	public static final int REQUEST_CODE_DISMISS = 4002;

	private static final String TAG = "TinyFramePage";

	private final TinyFrameContext tinyFrameContext;
	public Page(Object context) {
		this.tinyFrameContext = (TinyFrameContext)context;
	}
	public void init(V8Object params,String... path){
		
	}
	public void closeDrawer() {
		TinyLog.i(TAG, "closeDrawer");
		if (tinyFrameContext != null && tinyFrameContext.getTiny() != null) {
			TinyFrame tinyView = tinyFrameContext.getTiny();
			if (tinyView.getView() != null && tinyView.getView().getParent() != null) {
				// The frame view's parent is cast to DrawerLayout without a check.
				DrawerLayout drawerLayout = (DrawerLayout) tinyView.getView().getParent();
				drawerLayout.closeDrawers();

			}
		}
	}

	public void dismiss(V8Object params) {

		try {
			if (tinyFrameContext != null && tinyFrameContext.getNavigator() != null && tinyFrameContext.getNavigator().topFragment != null && tinyFrameContext.getNavigator().topFragment.tiny != null) {
				tinyFrameContext.getNavigator().topFragment.tiny.closeKeyBoard();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TinyLog.i(TAG, "dismiss");
		try {
			if (tinyFrameContext != null) {
				if (tinyFrameContext.getTiny() != null) {
					// Without params.animate, back gets an empty string.
					String animate = "";
					if (params != null && params.get("animate") != null) {
						animate = params.get("animate").toString();
					}
					tinyFrameContext.getTiny().back(animate);
				}
				// Keeps the bottom entry, so the stack never empties here.
				if (Tiny.frameThreadLocal.size() > 1) {
					Tiny.frameThreadLocal.pop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openDrawer(String alignment) {
		TinyLog.i(TAG, "openDrawer:" + alignment);
		if (tinyFrameContext != null && tinyFrameContext.getTiny() != null) {
			TinyFrame tinyView = tinyFrameContext.getTiny();
			if (tinyView.getView() != null && tinyView.getView().getParent() != null) {
				DrawerLayout drawerLayout = (DrawerLayout) tinyView.getView().getParent();
				// Only a drawer layout with a tag opens: "left" opens the start drawer, "right"
				// the end one, and any other value does nothing.
				if (drawerLayout.getTag() != null) {
					if ("left".equals(alignment)) {
						drawerLayout.openDrawer(Gravity.START);
					}
					if ("right".equals(alignment)) {
						drawerLayout.openDrawer(Gravity.END);
					}
				}
			}
		}
	}

	public void present(V8Object params) {
		if (tinyFrameContext != null) {
			try {
				tinyFrameContext.getNavigator().topFragment.tiny.closeKeyBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String url = params.get("url").toString();
				// The url is resolved against the page's base, so "detail.html" under a base
				// ending in "app/index.html" gives ".../app/detail.html".
				URI fullUri = tinyFrameContext.getBaseURL().toURI().resolve(url);
				TinyLog.i(TAG, "present:" + fullUri.toURL().toString());
				Intent intent;
				// PAD_MODE chooses the landscape activity.
				if (TinyConfig.PAD_MODE) {
					intent = new Intent(tinyFrameContext.context, TinyLandscapeActivity.class);
				} else {
					intent = new Intent(tinyFrameContext.context, TinyActivity.class);
				}

				String animate = params.get("animate").toString();
				boolean clearAfter = false;
				if (params.contains("closePrevious")) {

					try {
						// Boolean.valueOf is true only for "true", ignoring case; anything else
						// keeps false.
						clearAfter = Boolean.valueOf(params.get("closePrevious").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String disableGestureBack = "false";
				if (params.contains("disableGestureBack")) {

					try {
						disableGestureBack = params.get("disableGestureBack").toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				intent.putExtra("url", fullUri.toURL().toString());
				intent.putExtra("animation", animate);
				intent.putExtra("disableGestureBack", disableGestureBack);
				if (params.contains("startX")) {
					// startX and startY must arrive as integers; another number type fails the
					// cast, and the outer catch ends present before any activity starts.
					intent.putExtra("startX", (Integer) params.get("startX"));
				}
				if (params.contains("startY")) {
					intent.putExtra("startY", (Integer) params.get("startY"));
				}
				if (clearAfter) {
					// The old stack is detached first; after the new activity starts, its entries'
					// activities are finished from the bottom up.
					Stack<Object> stackTem = Tiny.frameThreadLocal;
					Tiny.frameThreadLocal = new Stack<Object>();
					AppActivityManager.getAppManager().removeActivity((Activity) tinyFrameContext.context);
					tinyFrameContext.getTiny().startActivity(intent);
					while (stackTem.size() > 0) {
						Object object = stackTem.remove(0);
						if (object != null && object instanceof TinyFrameContext) {
							TinyFrameContext tiny = (TinyFrameContext) object;
							if (tiny.context != null) {
								((Activity) tiny.context).finish();
							}
						}
					}
					stackTem.clear();
				}else{
					// Without closePrevious the page is started for a result with
					// REQUEST_CODE_PRESENT, and the current activity stays.
					tinyFrameContext.getTiny().startActivityForResult(intent, REQUEST_CODE_PRESENT);
				}
				((Activity) tinyFrameContext.getTiny().getContext()).overridePendingTransition(0, 0);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
