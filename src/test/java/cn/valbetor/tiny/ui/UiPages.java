package cn.valbetor.tiny.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static cn.valbetor.tiny.TestWaits.waitFor;
import static cn.valbetor.tiny.TestWaits.idle;

/**
 * Test support: starts the app behind the licence check, then opens a page served from a local
 * server (window.assign, as a page link does) whose body is the widgets under test, styled by
 * ui.css, and whose script is ui.js. The page's element "ready" tells when it is laid out.
 */
final class UiPages {

    final MockWebServer server = new MockWebServer();
    final Map<String, String> files = new ConcurrentHashMap<>();
    ActivityController<MainActivity> controller;
    Activity activity;

    UiPages() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
                String body = files.get(path);
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Opens a page whose body holds the given widgets, styled by css; js is the page script. */
    static UiPages open(String body, String css, String js) throws Exception {
        UiPages p = new UiPages();
        p.files.put("/ui.tml", "<tml><head><style href=\"ui.css\"></style><script src=\"ui.js\"></script></head>"
                + "<body><label id=\"ready\" value=\"\"></label>" + body + "</body></tml>");
        p.files.put("/ui.css", "#ready { width: 300; height: 30; }\n" + (css == null ? "" : css));
        p.files.put("/ui.js", "function out(v){document.getElementById('ready').setAttribute('value', String(v));}\n"
                + (js == null ? "" : js));
        Tiny.checkAuth = true;
        Tiny.pass = true;
        p.controller = Robolectric.buildActivity(MainActivity.class).setup();
        p.activity = p.controller.get();
        waitFor(() -> document() != null && document().getScriptExecutor() != null);
        final String url = p.server.url("/ui.tml").toString();
        eval("window.assign('" + url + "')");
        waitFor(() -> document() != null && document().getBaseURI() != null
                && url.equals(document().getBaseURI().toString())
                && p.box("ready") != null && p.box("ready").getWidth() > 0);
        idle(300);
        return p;
    }

    void close() throws Exception {
        controller.pause().stop().destroy();
        idle(50);
        server.shutdown();
    }

    static TmlDocument document() {
        if (Tiny.frameThreadLocal.isEmpty()) return null;
        Navigator navigator = ((TinyFrameContext) Tiny.frameThreadLocal.peek()).getNavigator();
        if (navigator == null || navigator.topFragment == null || navigator.topFragment.tiny == null
                || navigator.topFragment.tiny.getTinyContext() == null) {
            return null;
        }
        return navigator.topFragment.tiny.getTinyContext().getCurDocument();
    }

    /** Runs js in the page, as an inline handler does, and gives its value. */
    static Object eval(String js) {
        return document().getScriptExecutor().execute(null, js);
    }

    /** What the page script last passed to out(v). */
    String out() {
        return el("ready").getAttribute("value");
    }

    Box box(String id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    TmlElement el(String id) {
        Box box = box(id);
        return box == null ? null : box.getElement();
    }

    private static Box find(View view, String id) {
        if (view instanceof Box && ((Box) view).getElement() != null
                && id.equals(((Box) view).getElement().getAttribute("id"))) {
            return (Box) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Box b = find(((ViewGroup) view).getChildAt(i), id);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the view, then time for tap detection. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        idle(700);
    }
}
