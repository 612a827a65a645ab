/*
 * Gives the net and app tests a local MockWebServer that answers from a path-keyed map, a way to
 * start the app and wait for the Tiny on its home page, and a way to send a Request and block
 * until a listener records its data or error. Tests put MockResponses into answers before the
 * matching request arrives, and the server reads that map from its own threads. startApp must run
 * before load, because load needs a Tiny that already has a context. send works through the
 * NetClient singleton on its own. Every wait polls a condition through TestWaits.waitFor.
 */
package cn.valbetor.tiny.net;


import org.apache.http.Header;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.example.hellotiny.MainActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URL;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.frame.ui.PlaceholderFragment;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static cn.valbetor.tiny.TestWaits.waitFor;

/** A local server answering by path (404 otherwise) and a listener that records one request's outcome. */
public final class NetTestSupport {
    public final MockWebServer server = new MockWebServer();
    /**
     * Keys are paths without a query string, so an entry for "/a.tml" also serves "/a.tml?x=1". A
     * path with no entry gets a 404.
     */
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    public NetTestSupport() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The query is cut off before the lookup so that one entry matches every query
                // variant of its path.
                if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
                MockResponse answer = answers.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Binds to loopback on port 0, which lets the system pick a free port. url() only gives a
        // usable address once this start has run.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Starts the app (behind the licence check) and gives the Tiny of its home page. */
    public Tiny startApp() {
        // Both static flags are set before the activity is built, so its startup already sees
        // them.
        Tiny.checkAuth = true;
        Tiny.pass = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda below store the Tiny it finds.
        final Tiny[] tiny = {null};
        // The wait ends only when a Tiny is found and it shows some page (url null) with attached
        // views. Finding the fragment alone is not enough.
        waitFor(() -> (tiny[0] = find(activity.getSupportFragmentManager())) != null && shown(tiny[0], null));
        return tiny[0];
    }

    /**
     * Searches depth-first through each fragment and its child fragments. The first
     * PlaceholderFragment whose tiny is set wins, and the result is null when none has one yet.
     */
    private static Tiny find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof PlaceholderFragment && ((PlaceholderFragment) f).tiny != null) {
                return ((PlaceholderFragment) f).tiny;
            }
            Tiny t = find(f.getChildFragmentManager());
            if (t != null) return t;
        }
        return null;
    }

    /** Loads a served page into the Tiny, as a navigation does, and waits for its document. */
    public TmlDocument load(final Tiny tiny, String path) throws Exception {
        final String url = url(path);
        tiny.load(new URL(url));
        // Matching the document's base URI makes the wait skip the page that was shown before, so
        // the returned document is the new one.
        waitFor(() -> shown(tiny, url));
        return tiny.getTinyContext().getCurDocument();
    }

    /** Whether the Tiny shows a page (from url, when given) with its views attached. */
    private static boolean shown(Tiny tiny, String url) {
        // The context can still be null before the first page loads, which counts as not shown.
        TmlDocument doc = tiny.getTinyContext() == null ? null : tiny.getTinyContext().getCurDocument();
        // A renderable with a parent means the page's views are attached to the view tree, not
        // just parsed.
        return doc != null && (url == null || url.equals(String.valueOf(doc.getBaseURI())))
                && doc.getDocumentElement() != null
                && ((TmlElement) doc.getDocumentElement()).getRenderable() != null
                && ((TmlElement) doc.getDocumentElement()).getRenderable().getParent() != null;
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Fields are volatile because the callbacks run on the client's thread while the test thread
     * polls them.
     */
    public static class Outcome extends RequestListenerAdapter {
        public volatile byte[] data;
        public volatile Header[] headers;
        public volatile Object error;
        public volatile Object[] type;
        /**
         * total stays at -2 until onTransferred reports progress.
         */
        public volatile long total = -2, transferred;

        @Override
        public void onData(byte[] data, Header[] headers) {
            // headers is written before data because send stops waiting as soon as data is
            // non-null, and the volatile write order makes headers visible by then.
            this.headers = headers;
            // A null body becomes an empty array so that send's wait still ends and text() gives
            // "".
            this.data = data == null ? new byte[0] : data;
        }

        @Override
        public void onTransferred(long total, long transferred) {
            this.total = total;
            this.transferred = transferred;
        }

        @Override
        public void onError(Object msg, Object... type) {
            // type is written before error for the same reason: send's wait ends the moment error
            // is set.
            this.type = type;
            this.error = msg;
        }

        public String text() {
            // Decodes with the platform default charset.
            return new String(data);
        }

        public String header(String name) {
            // Names are compared ignoring case, and the first matching header wins.
            for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) return h.getValue();
            return null;
        }
    }

    /** Sends the request through the app's NetClient and waits for its data or error. */
    public static Outcome send(Request request) {
        final Outcome outcome = new Outcome();
        // The listener is attached before the packet is sent, so no callback can be missed.
        NetClient.getInstance().sendPacket(request.addRequestListener(outcome));
        // Ends on either outcome, so a failing request returns with error set instead of hanging.
        waitFor(() -> outcome.data != null || outcome.error != null);
        return outcome;
    }
}
