package cn.valbetor.tiny.ui;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiMoreTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void switchTapFlipsItsValueAndReachesTheScript() throws Exception {
        page = UiPages.open("<switch id=\"sw\" value=\"0\"></switch>", null,
                "document.getElementById('sw').addEventListener('change', function(i){ out('changed ' + i); });");
        Switch sw = (Switch) page.box("sw");
        UiPages.tap(sw);
        assertEquals("1", page.el("sw").getAttribute("value"));
        assertEquals("changed 1", page.out());
        assertEquals(4, sw.state);
        UiPages.tap(sw);
        assertEquals("0", page.el("sw").getAttribute("value"));
        assertEquals("changed 0", page.out());
        assertEquals(1, sw.state);
    }

    @Test
    public void radioTapReachesTheScriptAndScriptSelectsIt() throws Exception {
        page = UiPages.open("<radio id=\"r\" value=\"Tea\"></radio>", "#r { height: 40; }",
                "var log = ''; var r = document.getElementById('r');"
                        + "r.addEventListener('focus', function(){ log += 'f'; });"
                        + "r.addEventListener('click', function(){ log += 'c'; out(log); r.focus(); });");
        Radio radio = (Radio) page.box("r");
        android.graphics.Bitmap before = drawn(radio);
        UiPages.tap(radio);
        assertEquals("fc", page.out());
        UiPages.idle(400);
        assertFalse("selected dot drawn", before.sameAs(drawn(radio)));
    }

    @Test
    public void videoPlaysItsSourceAndItsEndReachesTheScript() throws Exception {
        page = UiPages.open("<video id=\"v\" src=\"/sdcard/clip.mp4\"></video>", "#v { width: 300; height: 200; }",
                "document.getElementById('v').addEventListener('change', function(){ out('ended'); });");
        TinyVideo video = (TinyVideo) ((ViewGroup) page.box("v")).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("/sdcard/clip.mp4", shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        UiPages.eval("document.getElementById('v').pause()");
        shadow.getOnCompletionListener().onCompletion(null);
        UiPages.idle(200);
        assertEquals("ended", page.out());
    }

    private static android.graphics.Bitmap drawn(View v) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b;
    }
}
