/*
 * Sends Request objects through NetClient and checks bodies, headers, progress counts and error
 * kinds. The sources are a mock web server, the app's assets and files written to its files
 * folder. NetTestSupport.send returns an Outcome holding the text, headers, progress totals, error
 * type and data. The server keeps every request it receives, read back in order with takeRequest.
 * Error kinds are compared as numbers: 2 for a missing file, 1 for a timeout and 0 for a server
 * error.
 */
package cn.valbetor.tiny.net;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static cn.valbetor.tiny.net.NetTestSupport.send;
import static cn.valbetor.tiny.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Loading through NetClient (the path pages, CSS, scripts and images take) and its error kinds. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
    private NetTestSupport web;

    @Before
    public void setUp() throws Exception {
        web = new NetTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        web.server.shutdown();
    }

    private static File write(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void httpGetDeliversBodyHeadersAndProgress() throws Exception {
        web.answers.put("/page.tml", new MockResponse().setBody("<tml>hello</tml>").addHeader("X-Reply", "r1"));
        Request request = new Request(web.url("/page.tml")).addHeader("X-Test", "yes");
        // For a GET the params go into the query string, where a=1&b=two reads back as a=1 and
        // b=two.
        request.setParams("a=1&b=two");
        NetTestSupport.Outcome got = send(request);
        assertEquals("<tml>hello</tml>", got.text());
        assertEquals("r1", got.header("X-Reply"));
        // Both counts equal the body length: <tml>hello</tml> is 5 + 5 + 6 = 16 characters.
        assertEquals(16, got.total);
        assertEquals(16, got.transferred);
        RecordedRequest sent = web.server.takeRequest();
        assertEquals("GET", sent.getMethod());
        assertEquals("yes", sent.getHeader("X-Test"));
        assertEquals("1", sent.getRequestUrl().queryParameter("a"));
        assertEquals("two", sent.getRequestUrl().queryParameter("b"));
    }

    @Test
    public void fileReadsAssetsAndSandboxAndLocalReadsFiles() throws Exception {
        assertTrue(send(new Request("file:///tml/home.tml")).text().contains("Hello Tiny"));
        File sandbox = write("sandbox.txt", "in the sandbox".getBytes());
        assertTrue(sandbox.getPath().contains(RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals("in the sandbox", send(new Request("file://" + sandbox.getPath())).text());
        // a local file that is no image comes back as it is
        File plain = write("plain.js", "var x = 1;".getBytes());
        assertEquals("var x = 1;", send(new Request("local://" + plain.getPath())).text());
    }

    @Test
    public void errorsTellTimeoutNotFoundAndOtherApart() throws Exception {
        NetTestSupport.Outcome missing = send(new Request("file:///tml/missing.tml"));
        assertEquals(2, missing.type[0]);

        web.answers.put("/slow", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // With no response and a 300 ms timeout, the timeout kind is reached quickly.
        NetTestSupport.Outcome slow = send(new Request(web.url("/slow")).setTimeout(300));
        assertEquals(1, slow.type[0]);

        web.answers.put("/broken", new MockResponse().setResponseCode(500).setBody("broken"));
        NetTestSupport.Outcome broken = send(new Request(web.url("/broken")));
        assertEquals(0, broken.type[0]);
        // A 500 reply counts as an error even though it has a body, and no data is kept.
        assertNull(broken.data);
    }

    @Test
    public void redirectsAreFollowedAndCookiesKept() throws Exception {
        web.answers.put("/old", new MockResponse().setResponseCode(302)
                .addHeader("Location", "/new").addHeader("Set-Cookie", "sid=abc; Path=/"));
        web.answers.put("/new", new MockResponse().setBody("moved here"));
        web.answers.put("/check", new MockResponse().setBody("ok"));
        assertEquals("moved here", send(new Request(web.url("/old"))).text());
        assertEquals("ok", send(new Request(web.url("/check"))).text());
        // Three requests are recorded: /old, /new and /check. The first is dropped, and both after
        // it must carry the cookie set by the redirect reply.
        web.server.takeRequest();
        assertEquals("sid=abc", web.server.takeRequest().getHeader("Cookie"));
        assertEquals("sid=abc", web.server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void batchDeliversOnceWithoutTheFailedItem() throws Exception {
        web.answers.put("/a.css", new MockResponse().setBody("a{}"));
        final List<RequestData> done = new ArrayList<>();
        final boolean[] called = {false};
        // /gone.css has no registered answer, and this test expects it to be left out of the
        // single onComplete list.
        List<Request> batch = Arrays.asList(new Request(web.url("/a.css")), new Request(web.url("/gone.css")),
                new Request("file:///tml/home.tml"));
        NetClient.getInstance().sendPackets(batch, new RequestsListener() {
            @Override
            public void onComplete(List<RequestData> result) {
                done.addAll(result);
                called[0] = true;
            }
        });
        waitFor(() -> called[0]);
        List<String> keys = new ArrayList<>();
        for (RequestData d : done) keys.add(d.getKey());
        assertEquals(2, done.size());
        assertTrue(keys.contains(web.url("/a.css")));
        assertTrue(keys.contains("tml/home.tml"));
    }

    @Test
    public void formPostSendsNamedTextPartsAndTheFile() throws Exception {
        web.answers.put("/upload", new MockResponse().setBody("stored"));
        File doc = write("report.txt", "file body".getBytes());
        Request request = new Request(web.url("/upload")).setMethod(Request.POST);
        request.setParams("name=report.txt&owner=me");
        request.addFile(new URI("local://" + doc.getPath()));
        assertEquals("stored", send(request).text());
        // The multipart body must hold each param as a named part and the file under its own name.
        // The 5 second limit keeps a missing request from hanging the test.
        String body = web.server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("name=\"owner\"") && body.contains("me"));
        assertTrue(body, body.contains("filename=\"report.txt\"") && body.contains("file body"));
    }
}
