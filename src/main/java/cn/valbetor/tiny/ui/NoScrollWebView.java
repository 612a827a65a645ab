/*
 * A WebView measured with its width spec unchanged and its height capped only by Integer.MAX_VALUE
 * >> 2 in AT_MOST mode, the largest size that fits MeasureSpec's 30 size bits, so it grows with
 * content.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * 自身不滚动的 WebView：高度随内容增长，由外层容器滚动。
 */
public class NoScrollWebView extends WebView {

    public NoScrollWebView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
