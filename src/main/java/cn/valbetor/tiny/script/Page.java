/*
 * Script-facing page object whose calls do nothing: init ignores its arguments, and setStyle only
 * logs that it is unsupported.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Object;

public class Page {
	private boolean disableGestureBack;
	private boolean hidesTabBar;
	private boolean hidesStatusBar;
	private String name;
	private String url;
	private static final String TAG = "TinyPage";
	public void init(V8Object page,String... data) {
		
	}
	public void setStyle(String style,String data){
		TinyLog.i(TAG, "setStyle not support");
	}
}
