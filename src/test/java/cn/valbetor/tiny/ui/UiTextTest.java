package cn.valbetor.tiny.ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiTextTest {

    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void buttonClickReachesThePageScript() throws Exception {
        page = UiPages.open("<button id=\"btn\" value=\"Go\" onclick=\"out('clicked')\"></button>",
                "#btn { width: 200; height: 60; }", null);
        assertTrue(page.box("btn") instanceof Button);
        UiPages.tap(page.box("btn"));
        assertEquals("clicked", page.out());
    }
}
