/*
 * Starts MainActivity with both licence flags set to true and serves a fixed map from path to page
 * text on a local MockWebServer. It finds the Tiny inside a PlaceholderFragment and loads pages
 * into it. Callers build it with the files, call load for each page and call close at the end. The
 * constructor and load both drive the main looper with idle and poll until a page's root widget is
 * attached to a parent view.
 */
package cn.valbetor.tiny.tml;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;

import java.net.URL;
import java.time.Duration;
import java.util.Map;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.frame.ui.PlaceholderFragment;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app behind the licence check, serves pages from a local server and
 * loads them into the home page's Tiny the way a page navigation does.
 */
public class TmlTestApp {
    public final MockWebServer server = new MockWebServer();
    public Tiny tiny;

    public TmlTestApp(final Map<String, String> files) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes any query string, so map keys must match it exactly. Anything
                // missing gets a 404.
                String body = files.get(request.getPath());
                // A body starting with "base64:" is sent as the decoded bytes of the rest, which
                // lets binary files be served.
                if (body != null && body.startsWith("base64:")) {
                    return new MockResponse().setBody(new okio.Buffer().write(okio.ByteString.decodeBase64(body.substring(7))));
                }
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Both flags are set before the activity is built, so startup runs with them in place.
        Tiny.checkAuth = true;
        Tiny.pass = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment holding Tiny may appear only after setup returns. The search therefore runs
        // the looper up to 100 times, about 100 ms of looper time plus a 20 ms sleep each.
        for (int i = 0; i < 100 && tiny == null; i++) {
            idle();
            tiny = find(activity.getSupportFragmentManager());
        }
        if (tiny == null) throw new AssertionError("no page Tiny");
        // This then waits, also up to 100 times, for the home document to be shown. If it never
        // is, the loop just ends without an error.
        for (int i = 0; i < 100 && !shown(tiny.getTinyContext().getCurDocument()); i++) {
            idle();
        }
    }

    /**
     * Searches fragments depth first, including child managers, and returns the first
     * PlaceholderFragment whose tiny is set, or null if none has one.
     */
    static Tiny find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof PlaceholderFragment && ((PlaceholderFragment) f).tiny != null) {
                return ((PlaceholderFragment) f).tiny;
            }
            Tiny t = find(f.getChildFragmentManager());
            if (t != null) return t;
        }
        return null;
    }

    public static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due. The sleep gives
        // work on other threads time to progress between passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }

    /** Loads path from the server and waits until its views are attached. */
    public TmlDocument load(String path) throws Exception {
        return load(server.url(path).url());
    }

    /** Loads url (a server or file:/// URL) and waits until its views are attached. */
    public TmlDocument load(URL page) throws Exception {
        String url = page.toString();
        tiny.load(page);
        // Polls up to 150 times. The document must be shown and also carry this page's base URI,
        // because otherwise the document that was current before, which is already shown, would
        // pass.
        for (int i = 0; i < 150; i++) {
            idle();
            TmlDocument doc = tiny.getTinyContext().getCurDocument();
            if (shown(doc) && doc.getBaseURI().toString().equals(url)) {
                // One more idle after the match lets work queued while attaching run before the
                // caller reads the page.
                idle();
                return doc;
            }
        }
        throw new AssertionError("page not shown: " + url);
    }

    /**
     * A document counts as shown when its root element has a renderable that has been added to a
     * parent view.
     */
    static boolean shown(TmlDocument doc) {
        return doc != null && doc.getBaseURI() != null && doc.getDocumentElement() != null
                && ((TmlElement) doc.getDocumentElement()).getRenderable() != null
                && ((TmlElement) doc.getDocumentElement()).getRenderable().getParent() != null;
    }

    public static TmlElement el(TmlDocument doc, String id) {
        return (TmlElement) doc.getElementById(id);
    }

    public void close() throws Exception {
        server.shutdown();
    }
}
