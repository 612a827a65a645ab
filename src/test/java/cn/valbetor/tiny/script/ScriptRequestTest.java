/*
 * Checks the script Request object against the local MockWebServer in ScriptTestSupport, with
 * setUp leaving the app on plain.tml. Each test puts a canned answer under a path in answers and
 * builds and sends a Request in script. It then polls until a callback sets a global, and finally
 * reads what the server recorded for that path.
 */
package cn.valbetor.tiny.script;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static cn.valbetor.tiny.script.ScriptTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** The Request constructor against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRequestTest {

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start().open("plain.tml");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void postSendsHeadersAndObjectDataAndPassesTheAnswerOn() throws Exception {
        // req.url below is relative, and the test expects it to resolve against plain.tml's
        // server. There the dispatcher finds this answer by path once any query string is cut off.
        app.answers.put("/api/echo", new MockResponse().setBody("pong").addHeader("X-Reply", "r1"));
        eval("var got = null, reply = null; var req = new Request(); req.addHeader('X-Test', 'yes');"
                + "req.url = '/api/echo'; req.method = 'post'; req.data = {name: 'tiny'};"
                + "req.success = function (data, headers) { got = data; reply = headers['X-Reply'][0]; };"
                + "req.send();");
        // The reply arrives through a callback, so the page is polled until success has set got
        // instead of reading it at once.
        waitForScript("got != null");
        assertEquals("pong", eval("got"));
        assertEquals("r1", eval("reply"));
        RecordedRequest sent = takeRequestTo("/api/echo");
        assertEquals("POST", sent.getMethod());
        assertEquals("yes", sent.getHeader("X-Test"));
        // data set as a script object is expected to arrive as a JSON body, so the field is read
        // back by parsing the recorded body.
        assertEquals("tiny", new JSONObject(sent.getBody().readUtf8()).getString("name"));
    }

    @Test
    public void getToAFailingServerCallsError() throws Exception {
        // A 500 status with a body is expected to go to error, not to success.
        app.answers.put("/api/missing", new MockResponse().setResponseCode(500).setBody("broken"));
        eval("var failed = null; var req = new Request();"
                + "req.url = '/api/missing'; req.method = 'get';"
                + "req.success = function () { failed = 'no'; };"
                + "req.error = function (msg) { failed = msg; };"
                + "req.send();");
        waitForScript("failed != null");
        // Only the check that success was not called is made. The message text handed to error is
        // left unchecked.
        assertNotEquals("no", eval("failed"));
        assertEquals("GET", takeRequestTo("/api/missing").getMethod());
    }

    /**
     * Takes recorded requests in order, skipping those for other paths such as the page itself,
     * until one for path arrives. If five seconds pass with no request, takeRequest gives null,
     * the loop stops and the assert fails.
     */
    private RecordedRequest takeRequestTo(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            request = app.server.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().startsWith(path));
        assertNotNull(request);
        return request;
    }
}
