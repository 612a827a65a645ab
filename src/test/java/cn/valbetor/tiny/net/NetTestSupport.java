package cn.valbetor.tiny.net;

import android.app.Application;
import android.os.Looper;

import org.apache.http.Header;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import cn.valbetor.tiny.BaseTinyApplication;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local server answering by path (404 otherwise) and a listener that records one request's outcome. */
public final class NetTestSupport {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    public NetTestSupport() throws IOException {
        if (BaseTinyApplication.getInstance() == null) {
            // Robolectric leaves the main process unnamed, so the application skipped its start
            Application app = RuntimeEnvironment.getApplication();
            app.getApplicationInfo().processName = app.getPackageName();
            app.onCreate();
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
                MockResponse answer = answers.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    public static class Outcome extends RequestListenerAdapter {
        public volatile byte[] data;
        public volatile Header[] headers;
        public volatile Object error;
        public volatile Object[] type;
        public volatile long total = -2, transferred;

        @Override
        public void onData(byte[] data, Header[] headers) {
            this.headers = headers;
            this.data = data == null ? new byte[0] : data;
        }

        @Override
        public void onTransferred(long total, long transferred) {
            this.total = total;
            this.transferred = transferred;
        }

        @Override
        public void onError(Object msg, Object... type) {
            this.type = type;
            this.error = msg;
        }

        public String text() {
            return new String(data);
        }

        public String header(String name) {
            for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) return h.getValue();
            return null;
        }
    }

    /** Sends the request through the app's NetClient and waits for its data or error. */
    public static Outcome send(Request request) {
        final Outcome outcome = new Outcome();
        NetClient.getInstance().sendPacket(request.addRequestListener(outcome));
        waitFor(() -> outcome.data != null || outcome.error != null);
        return outcome;
    }

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(10);
            } catch (Exception e) {
                // not yet
            }
        }
        assertTrue("timed out waiting", false);
    }
}
