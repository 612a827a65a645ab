package cn.valbetor.tiny.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.tml.dom.impl.ImageElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static cn.valbetor.tiny.net.NetTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

/** A served page's CSS background image and its <img> (through Glide and the app's module). */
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
    public void pageLoadsItsBackgroundImageAndImgFromTheServer() throws Exception {
        web.answers.put("/page.tml", new MockResponse().setBody("<tml><body>"
                + "<div id=\"b\" style=\"width:100px;height:50px;background-image:url(bg.png)\"></div>"
                + "<img id=\"i\" src=\"pic.png\" style=\"width:40px;height:40px\"/>"
                + "</body></tml>"));
        web.answers.put("/bg.png", new MockResponse().setBody(new Buffer().write(PNG)));
        web.answers.put("/pic.png", new MockResponse().setBody(new Buffer().write(PNG)));
        Tiny tiny = web.startApp();
        assertTrue(GlideApp.with(RuntimeEnvironment.getApplication()) instanceof GlideRequests);
        TmlDocument doc = web.load(tiny, "/page.tml");
        final TmlElement box = (TmlElement) doc.getElementById("b");
        final ImageElement img = (ImageElement) doc.getElementById("i");
        // drawing the box (as the screen does) asks for its background image
        box.getRenderable().draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        waitFor(() -> box.background != null && box.background.bitmap != null);
        waitFor(() -> img.getBitmap() != null);
        Set<String> asked = new HashSet<>();
        while (web.server.getRequestCount() > asked.size()) asked.add(web.server.takeRequest().getPath());
        assertTrue(asked.toString(), asked.contains("/bg.png") && asked.contains("/pic.png"));
    }
}
