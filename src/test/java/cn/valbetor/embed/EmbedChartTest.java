package cn.valbetor.embed;

import android.app.Activity;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.valbetor.tiny.ui.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chart embeds declared in a page and fed from its script draw their data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbedChartTest {

    @Test
    public void progressBarsFillTheirShare() throws Exception {
        Activity a = EmbedPages.open(
                "<embed classid=\"TEProgressChart\" id=\"p1\" style=\"width:200px;height:20px;color:#ff0000;background-color:#0000ff\">"
                        + "<param name=\"animation\" value=\"false\"/></embed>",
                "function start(){ document.getElementById('p1').setParam('data', {value:'40'}); out('set'); }");
        assertEquals("set", EmbedPages.out(a));
        Box p1 = EmbedPages.box(a, "p1");
        int red = EmbedPages.count(p1, Color.RED), blue = EmbedPages.count(p1, Color.BLUE);
        assertTrue(red + " red / " + blue + " blue", red > 0 && Math.abs(red * 60 - blue * 40) < (red + blue) * 5);
    }
}
