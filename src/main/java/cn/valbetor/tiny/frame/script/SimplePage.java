/*
 * Java receiver for the JS Page constructor: init does nothing and setStyle only logs, so page
 * scripts may call both with no effect.
 */
package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Object;

public class SimplePage {

    private static final String TAG = "TinyFrameSimplePage";

    public SimplePage(Object context) {
        TinyFrameContext tinyContext = (TinyFrameContext)context;
    }

    public void init(V8Object js, final String... classNames) {
    }

    public void setStyle(String name, String value) {
        TinyLog.d(TAG, "setStyle...");
    }
}
