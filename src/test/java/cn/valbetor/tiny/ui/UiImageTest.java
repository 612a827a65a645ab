/*
 * Checks how image and embed boxes size and paint themselves. Image data is set from script
 * through setData with the base64 PNG constant, and the looper is then run so decoding and layout
 * finish before measurements or pixels are read. The drawing tests render a box into an ARGB
 * bitmap and probe single pixels, where 0 means nothing was painted there.
 */
package cn.valbetor.tiny.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.valbetor.tiny.ui.embed.Embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiImageTest {

    /** A 40 x 20 red PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAYAAAD/Rn+7AAAAKElEQVR42u3OsQ0AAAjAoP7/tL5hDAM7Tc1lCQoKCgoKCgoKCgp+Di6Jezob090aUAAAAABJRU5ErkJggg==";
    private UiPages page;

    @After
    public void close() throws Exception {
        if (page != null) page.close();
    }

    @Test
    public void imageFromScriptTakesItsOwnSizeInsideABox() throws Exception {
        page = UiPages.open("<div id=\"frame\"><img id=\"im\"></img></div>", "#frame { width: 300; height: 100; }",
                "function show(){ document.getElementById('im').setData('" + PNG + "'); }");
        UiPages.eval("show()");
        TestWaits.idle(500);
        Box image = page.box("im");
        // A fresh layout pass after the data arrives makes the measurement follow the image, so
        // the box measures 40 by 20 even though its frame is 300 by 100.
        image.requestLayout();
        TestWaits.idle(300);
        assertEquals(40, image.getMeasuredWidth());
        assertEquals(20, image.getMeasuredHeight());
    }

    @Test
    public void fitCenterImageIsFittedAndCentred() throws Exception {
        page = UiPages.open("<img id=\"im\" scaleType=\"fitCenter\"></img>", "#im { width: 100; height: 100; }",
                "function show(){ document.getElementById('im').setData('" + PNG + "'); }");
        UiPages.eval("show()");
        TestWaits.idle(500);
        Box image = page.box("im");
        // The bitmap matches the box size, so pixel coordinates below are in the box's own space.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // Fitting a 40 by 20 image into 100 by 100 scales it to 100 by 50, centred from y 25 to
        // 75, so y 10 lies above it and stays transparent while the centre at y 50 is painted.
        assertEquals(0, bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 10));
        assertTrue("image drawn", bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2) != 0);
    }

    @Test
    public void embedFromTheEmbedsListIsCreatedAndDraws() throws Exception {
        page = UiPages.open("<embed id=\"chart\" classid=\"HistogramEmbed\"></embed>", "#chart { width: 300; height: 300; }", null);
        Box chart = page.box("chart");
        // The classid must have produced an Embed subclass rather than a plain Box.
        assertTrue("embed box", chart instanceof Embed);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // The probe sits 50 px from the left and 40 px above the measured bottom of the 300 by 300
        // embed, where its drawing is expected to be non-transparent.
        assertTrue("bar drawn", bitmap.getPixel(50, chart.getMeasuredHeight() - 40) != 0);
    }
}
