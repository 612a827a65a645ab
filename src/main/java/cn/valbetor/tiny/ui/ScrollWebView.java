/*
 * A WebView that forwards every scroll offset change to an optional ScrollCallback after the
 * framework has handled it.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * 滚动时回调 ScrollCallback 的 WebView。
 */
public class ScrollWebView extends WebView {

    public interface ScrollCallback {
        void onScroll(WebView webView, int l, int t, int oldl, int oldt);
    }

    private ScrollCallback scrollCallback;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a callback, scrolling only updates the view; l and t are the new offsets, oldl
        // and oldt the previous ones.
        if (scrollCallback != null) {
            scrollCallback.onScroll(this, l, t, oldl, oldt);
        }
    }
}
