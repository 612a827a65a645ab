/*
 * Checks the webview widget in three tests. The first shows that noscroll picks NoScrollWebView
 * over ScrollWebView and that the url is loaded. The second shows that loadCookie puts the app
 * client's cookie for the host into the load's Cookie header. The third shows that a file chooser
 * asks for the camera and answers its callback with null when refused. Loads are read from
 * Robolectric's WebView shadow, which records the URL and headers of the last load.
 */
package cn.valbetor.tiny.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.valbetor.tiny.TestWaits;
import cn.valbetor.tiny.net.http.MemoryCookieJar;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class UiWebViewTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void webviewLoadsItsUrlInAScrollingOrGrowingView() throws Exception {
        // This UiPages exists only to get a server URL, and its server is shut down at once; open
        // then builds a new UiPages with its own server.
        page = new UiPages();
        String url = page.server.url("/doc.html").toString();
        page.server.shutdown();
        page = UiPages.open("<webview id=\"w1\" url=\"" + url + "\"></webview>"
                        + "<webview id=\"w2\" noscroll=\"true\" url=\"" + url + "\"></webview>",
                "#w1 { width: 300; height: 200; } #w2 { width: 300; height: 200; }", null);
        Object first = page.box("w1").getChildAt(0);
        Object second = page.box("w2").getChildAt(0);
        assertTrue(first instanceof ScrollWebView);
        assertTrue(second instanceof NoScrollWebView);
        // Only the scrolling view's last loaded URL is compared.
        assertEquals(url, shadowOf((ScrollWebView) first).getLastLoadedUrl());
    }

    /** loadCookie: the session the app's client holds for the host goes with the one load. */
    @Test
    public void loadCookieSendsTheSessionWithTheLoad() throws Exception {
        page = new UiPages();
        HttpUrl doc = page.server.url("/doc.html");
        page.server.shutdown();
        // The cookie JSESSIONID=s1 is stored in the shared MemoryCookieJar for the doc URL before
        // the page opens, so it is already there when the webview loads.
        MemoryCookieJar.getInstance().saveFromResponse(doc, Collections.singletonList(Cookie.parse(doc, "JSESSIONID=s1")));
        page = UiPages.open("<webview id=\"w\" loadCookie=\"true\" url=\"" + doc + "\"></webview>",
                "#w { width: 300; height: 200; }", null);
        ScrollWebView web = (ScrollWebView) page.box("w").getChildAt(0);
        assertEquals(doc.toString(), shadowOf(web).getLastLoadedUrl());
        // The header must carry exactly that cookie's name=value pair.
        assertEquals("JSESSIONID=s1", shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
    }

    @Test
    public void fileInputAsksForTheCameraAndIsAnsweredWhenRefused() throws Exception {
        page = UiPages.open("<webview id=\"w\"></webview>", "#w { width: 300; height: 200; }", null);
        ScrollWebView web = (ScrollWebView) page.box("w").getChildAt(0);
        ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        // With the rationale flag on, the chooser must first show an explanation dialog; the test
        // finds it as the latest AlertDialog and checks that it names the camera permission.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        final List<Object> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        }, null);
        TestWaits.idle(200);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().contains(Manifest.permission.CAMERA));
        // The rationale flag is switched off before the negative button is pressed.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestWaits.idle(200);
        // The callback must be answered exactly once, and with null.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
