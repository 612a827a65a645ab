package cn.valbetor.tiny.frame.script;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import com.eclipsesource.v8.V8Object;

import java.net.URI;

/**
 * Native side of the script constructor App used by app.js. It acts on the page shown on top of
 * the newest frame.
 */
public class AppPlus {

    private static final String TAG = "App";

    public void init(V8Object self, String... args) {
    }

    /** Opens url as a pop window over the current page, like window.open. */
    public void open(String url, String width, String height, String animation) {
        TinyContext context = currentContext();
        if (context != null) {
            context.open(URI.create(url), width, height, animation);
        }
    }

    public void log(Object msg) {
        TinyLog.i(TAG, msg + "");
    }

    /** Runs js in the runtime of the current page. */
    public void execute(String js) {
        TinyContext context = currentContext();
        TmlDocument document = context != null ? context.getCurDocument() : null;
        if (document != null && document.getScriptExecutor() != null) {
            document.getScriptExecutor().execute(null, js);
        }
    }

    private static TinyContext currentContext() {
        if (Tiny.frameThreadLocal.isEmpty()) {
            return null;
        }
        Navigator navigator = ((TinyFrameContext) Tiny.frameThreadLocal.peek()).getNavigator();
        if (navigator == null || navigator.topFragment == null || navigator.topFragment.tiny == null) {
            return null;
        }
        return navigator.topFragment.tiny.getTinyContext();
    }
}
