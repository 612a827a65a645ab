/*
 * Checks that taps on text widgets reach the page script. One test uses a whole button's onclick,
 * and the other uses an onclick on a nested text span, found through the TextView's layout. Both
 * read the result back through out().
 */
package cn.valbetor.tiny.ui;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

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

    @Test
    public void tappedSpanOfRichTextReachesThePageScript() throws Exception {
        page = UiPages.open("<text id=\"t\">Read <text onclick=\"out('more')\">more</text></text>",
                "#t { width: 300; height: 60; }", null);
        // The text box holds its TextView as its first child.
        TextView view = (TextView) page.box("t").getChildAt(0);
        Layout layout = view.getLayout();
        // The offset is one character into "more", so the tap lands inside the span and not on its
        // edge.
        int at = view.getText().toString().indexOf("more") + 1;
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + view.getTotalPaddingLeft();
        // Layout coordinates are shifted by the view's total padding to get view coordinates, and
        // y is the middle of the span's line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 700 ms idle is the same one UiPages.tap uses, giving tap detection time before the
        // span's handler runs.
        TestWaits.idle(700);
        assertEquals("more", page.out());
    }
}
