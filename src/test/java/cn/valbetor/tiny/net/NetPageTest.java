/*
 * Serves pages and files from a mock web server through NetTestSupport, starts the app, loads a
 * page and waits for work that completes off the test thread. Each test registers answers by path,
 * then polls with waitFor until a bitmap or a script variable is set. It then reads the server's
 * recorded requests in order to see which file was fetched. The server is shut down after each
 * test.
 */
package cn.valbetor.tiny.net;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.css.render.Background;
import cn.valbetor.tiny.tml.dom.impl.ImageElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static cn.valbetor.tiny.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A served page's images (CSS background, <img> through Glide and the app's module) and a script download. */
@RunWith(RobolectricTestRunner.class)
public class NetPageTest {
    /** A 2x2 PNG. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==",
            Base64.DEFAULT);
    private NetTestSupport web;

    @Before
    public void setUp() throws Exception {
        web = new NetTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        web.server.shutdown();
    }

    @Test
    public void cssBackgroundImageIsFetchedForItsElement() throws Exception {
        web.answers.put("/page.tml", new MockResponse().setBody("<tml><body>"
                + "<label id=\"b\" style=\"width:100px;height:50px\" value=\"x\"></label></body></tml>"));
        web.answers.put("/bg.png", new MockResponse().setBody(new Buffer().write(PNG)));
        Tiny tiny = web.startApp();
        final TmlElement box = (TmlElement) web.load(tiny, "/page.tml").getElementById("b");
        // as the style's renderer does for background-image:url(bg.png)
        box.background = new Background();
        RequestManager2.loadBackgroundImage(tiny.getTinyContext(), new URI("bg.png"), box);
        waitFor(() -> box.background.bitmap != null);
        // The first recorded request is the page itself, so it is dropped before the image request
        // is checked.
        web.server.takeRequest();
        assertEquals("/bg.png", web.server.takeRequest().getPath());
    }

    @Test
    public void imgLoadsThroughGlideWithTheAppModule() throws Exception {
        web.answers.put("/img.tml", new MockResponse().setBody("<tml><body>"
                + "<img id=\"i\" src=\"pic.png\" style=\"width:40px;height:40px\"/></body></tml>"));
        web.answers.put("/pic.png", new MockResponse().setBody(new Buffer().write(PNG)));
        Tiny tiny = web.startApp();
        // Checks that GlideApp.with returns the app's GlideRequests type, so image loads go
        // through the app module.
        assertTrue(GlideApp.with(RuntimeEnvironment.getApplication()) instanceof GlideRequests);
        final ImageElement img = (ImageElement) web.load(tiny, "/img.tml").getElementById("i");
        waitFor(() -> img.getBitmap() != null);
        // As above, the page request comes first and is dropped.
        web.server.takeRequest();
        assertEquals("/pic.png", web.server.takeRequest().getPath());
    }

    @Test
    public void scriptRequestCanDownloadIntoTheDownloadFolder() throws Exception {
        web.answers.put("/page.tml", new MockResponse().setBody("<tml><body><label id=\"b\" value=\"x\"></label></body></tml>"));
        web.answers.put("/files/report.txt", new MockResponse().setBody("report body"));
        Tiny tiny = web.startApp();
        final TmlDocument doc = web.load(tiny, "/page.tml");
        // The script sets got from the success callback. With download true and savePath set, the
        // callback receives the saved file's path, which this thread then polls for.
        doc.getScriptExecutor().execute(null, "var got = null; var req = new Request(); req.url = 'files/report.txt';"
                + "req.method = 'get'; req.options = {download: 'true', savePath: 'docs/report.txt'};"
                + "req.success = function (path) { got = path; }; req.send();");
        waitFor(() -> doc.getScriptExecutor().execute(null, "got") instanceof String);
        String saved = (String) doc.getScriptExecutor().execute(null, "got");
        assertTrue(saved, saved.startsWith("local://") && saved.endsWith("docs/report.txt"));
        assertEquals("report body", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(saved.substring("local://".length())).toPath())));
    }
}
