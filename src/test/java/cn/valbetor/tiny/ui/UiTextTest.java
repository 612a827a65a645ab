package cn.valbetor.tiny.ui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiTextTest {

    @Test
    public void buttonClickReachesThePageScript() throws Exception {
        Activity a = UiPages.open("<tml><head><script src=\"ui.js\"></script></head><body>"
                        + "<label id=\"ready\" style=\"width:200px;height:40px\" value=\"start\"></label>"
                        + "<button id=\"btn\" style=\"width:200px;height:60px\" value=\"Go\" onclick=\"clicked()\"></button>"
                        + "</body></tml>",
                "function clicked(){ document.getElementById('ready').setAttribute('value','clicked'); }");
        assertTrue(UiPages.box(a, "ready") instanceof Label);
        assertTrue(UiPages.box(a, "btn") instanceof Button);
        UiPages.tap(a, UiPages.box(a, "btn"));
        assertEquals("clicked", UiPages.el(a, "ready").getAttribute("value"));
    }
}
