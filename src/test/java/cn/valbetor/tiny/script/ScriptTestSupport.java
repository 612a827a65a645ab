package cn.valbetor.tiny.script;


import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static cn.valbetor.tiny.TestWaits.waitFor;
import static cn.valbetor.tiny.TestWaits.idle;

/**
 * Starts the app behind the licence check, serves the pages in src/test/resources/script-pages
 * from a local server and runs script in the page on top.
 */
final class ScriptTestSupport {

    final MockWebServer server = new MockWebServer();
    /** Extra answers by path, for the Request tests. */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    ActivityController<MainActivity> controller;

    ScriptTestSupport() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                int query = path.indexOf('?');
                if (query >= 0) path = path.substring(0, query);
                MockResponse answer = answers.get(path);
                if (answer != null) return answer;
                InputStream in = ScriptTestSupport.class.getResourceAsStream("/script-pages" + path);
                if (in == null) return new MockResponse().setResponseCode(404);
                try {
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /** Starts MainActivity and waits for its home page runtime. */
    ScriptTestSupport start() {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> document() != null && document().getScriptExecutor() != null);
        return this;
    }

    /** Navigates the current page to a served page through window.assign and waits for its script. */
    ScriptTestSupport open(String page) {
        final String url = url("/" + page);
        eval("window.assign('" + url + "')");
        waitFor(() -> document() != null && document().getBaseURI() != null
                && document().getBaseURI().toString().equals(url)
                && document().getScriptExecutor() != null
                && "yes".equals(eval("typeof ready != 'undefined' ? 'yes' : 'no'")));
        return this;
    }

    void stop() throws IOException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        idle(50);
        server.shutdown();
    }

    static TinyContext context() {
        if (Tiny.frameThreadLocal.isEmpty()) return null;
        Navigator navigator = ((TinyFrameContext) Tiny.frameThreadLocal.peek()).getNavigator();
        if (navigator == null || navigator.topFragment == null || navigator.topFragment.tiny == null) {
            return null;
        }
        return navigator.topFragment.tiny.getTinyContext();
    }

    static TmlDocument document() {
        TinyContext context = context();
        return context == null ? null : context.getCurDocument();
    }

    /** Runs js in the current page, as an inline handler does, and gives its value. */
    static Object eval(String js) {
        return document().getScriptExecutor().execute(null, js);
    }

    /** Waits until js (an expression) is true in the current page. */
    static void waitForScript(final String js) {
        waitFor(() -> Boolean.TRUE.equals(eval("!!(" + js + ")")));
    }
}
