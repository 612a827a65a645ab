/*
 * Runs the real MainActivity under Robolectric with the licence flags set, and points it at pages
 * served from test resources by a local MockWebServer. The constructor starts the server. open
 * then builds the activity, waits for its first document, assigns the served page, and waits until
 * that page's script has defined ready. context, document, eval and waitForScript all read the top
 * frame on Tiny.frameThreadLocal, so they act on whatever page is current and need open to have
 * run first.
 */
package cn.valbetor.plus;


import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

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
 * Starts the app behind the licence check, serves src/test/resources/plus-pages from a local
 * server and runs script in the page on top (shared by the Plus, Sip and Map tests).
 */
public final class PlusTestSupport {
    /**
     * Started in the constructor on a free loopback port and shut down in stop.
     */
    private final MockWebServer server = new MockWebServer();
    public ActivityController<MainActivity> controller;

    public PlusTestSupport() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path is appended to /plus-pages, so /plus.tml reads
                // /plus-pages/plus.tml from the test classpath; a missing resource gives 404 and a
                // read failure gives 500.
                InputStream in = PlusTestSupport.class.getResourceAsStream("/plus-pages" + request.getPath());
                if (in == null) return new MockResponse().setResponseCode(404);
                try {
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Port 0 lets the server take any free port; server.url later gives the real address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Starts MainActivity behind the licence check and opens a served page. */
    public PlusTestSupport open(String page) {
        // Both flags are set before the activity is built, so startup passes the licence check.
        Tiny.checkAuth = true;
        Tiny.pass = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This first wait only needs some document with a script executor, because eval needs one
        // to run window.assign.
        waitFor(() -> document() != null && document().getScriptExecutor() != null);
        final String url = server.url("/" + page).toString();
        eval("window.assign('" + url + "')");
        // Waits until the base URI is exactly the served page and its script has defined ready, so
        // tests never run against the start page or a half-loaded one.
        waitFor(() -> document().getBaseURI() != null && url.equals(document().getBaseURI().toString())
                && document().getScriptExecutor() != null
                && "yes".equals(eval("typeof ready != 'undefined' ? 'yes' : 'no'")));
        return this;
    }

    public void stop() throws IOException {
        // controller is null if open was never called, so stop still shuts the server down.
        if (controller != null) controller.pause().stop().destroy();
        idle(50);
        server.shutdown();
    }

    public static TinyContext context() {
        // Null until a frame context is on the thread-local stack; the top entry (peek) is the one
        // read.
        if (Tiny.frameThreadLocal.isEmpty()) return null;
        Navigator navigator = ((TinyFrameContext) Tiny.frameThreadLocal.peek()).getNavigator();
        // Any missing link from navigator to tiny means no page is showing yet; callers such as
        // open's waits treat null as not ready.
        if (navigator == null || navigator.topFragment == null || navigator.topFragment.tiny == null) {
            return null;
        }
        return navigator.topFragment.tiny.getTinyContext();
    }

    public static TmlDocument document() {
        TinyContext context = context();
        return context == null ? null : context.getCurDocument();
    }

    /** Runs js in the current page and gives its value. */
    public static Object eval(String js) {
        return document().getScriptExecutor().execute(null, js);
    }

    /** Waits until the js expression is true in the current page. */
    public static void waitForScript(final String js) {
        // The !! turns the expression into a boolean, so any truthy value counts and empty string,
        // 0, null or undefined do not.
        waitFor(() -> Boolean.TRUE.equals(eval("!!(" + js + ")")));
    }
}
