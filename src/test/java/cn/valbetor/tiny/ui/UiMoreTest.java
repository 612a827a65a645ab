/*
 * Checks switch, radio, video, popup, pinch-zoom, keyboard and keyboard-linked boxes, each through
 * the native view the page creates. Helpers build multi-finger touch events, render views to
 * bitmaps so drawn output can be compared, and replay a keyboard by shrinking the display height
 * and stepping the bar's slide animation. Each test waits on the main looper before reading what
 * the page script passed to out().
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import cn.valbetor.tiny.TinyPopWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.valbetor.tiny.TestWaits;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // Frames are drawn before each tap so the switch's animation has settled first.
        frames(sw);
        UiPages.tap(sw);
        assertEquals("1", page.el("sw").getAttribute("value"));
        assertEquals("changed 1", page.out());
        assertEquals(4, sw.state);
        frames(sw);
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
        Bitmap before = drawn(radio);
        // The tap fires focus before click, so log reads "fc" by the time the click handler prints
        // it and calls r.focus() from script.
        UiPages.tap(radio);
        assertEquals("fc", page.out());
        TestWaits.idle(400);
        // The radio must paint differently after it is selected, so the bitmap from before the tap
        // cannot match the one after.
        assertFalse("selected dot drawn", before.sameAs(drawn(radio)));
    }

    @Test
    public void radioNarrowerThanItsRingIsStillLaidOut() throws Exception {
        // A width of 10 is narrower than the radio's ring, yet layout must still give it a
        // positive height.
        page = UiPages.open("<radio id=\"r\" value=\"Tea\"></radio>", "#r { width: 10; height: 40; }", null);
        assertTrue(page.box("r").getMeasuredHeight() > 0);
    }

    @Test
    public void videoPlaysItsSourceAndItsEndReachesTheScript() throws Exception {
        page = UiPages.open("<video id=\"v\" src=\"/sdcard/clip.mp4\"></video>", "#v { width: 300; height: 200; }",
                "document.getElementById('v').addEventListener('change', function(){ out('ended'); });");
        // The video box's first child is a TinyVideo, and its Robolectric shadow records the path
        // and play state it was given.
        TinyVideo video = (TinyVideo) ((ViewGroup) page.box("v")).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("/sdcard/clip.mp4", shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        UiPages.eval("document.getElementById('v').pause()");
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        // The shadow plays nothing, so the completion listener is called by hand; the box passes
        // the end to the script as a change event.
        shadow.getOnCompletionListener().onCompletion(null);
        TestWaits.idle(200);
        assertEquals("ended", page.out());
    }

    @Test
    public void glassPopupLaysABlurredShotOfThePageUnderIt() throws Exception {
        page = UiPages.open("<label id=\"big\" value=\"under\"></label>",
                "#big { width: 300; height: 200; background-color: #FF0000; }", null);
        // The popup's markup is served from the page's in-memory files map under the path
        // window.open asks for.
        page.files.put("/pop.tml", "<tml><body><label value=\"pop\"></label></body></tml>");
        UiPages.eval("window.open('pop.tml', '80%', '50%', {blur: '10'})");
        // The popup opens asynchronously, so the test waits until the latest dialog is a
        // TinyPopWindow that is showing.
        TestWaits.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TinyPopWindow
                && ShadowDialog.getLatestDialog().isShowing());
        View decor = page.activity.getWindow().getDecorView();
        // The blurred shot is an ImageView tagged BlurBackground in the activity's decor view; it
        // spans the decor width and still carries the page's pixels at (50, 100).
        ImageView glass = decor.findViewWithTag("BlurBackground");
        assertTrue("blurred background laid over the page", glass != null);
        Bitmap shot = ((BitmapDrawable) glass.getDrawable()).getBitmap();
        assertEquals(decor.getWidth(), shot.getWidth());
        assertTrue("page pixels in the shot", shot.getPixel(50, 100) != 0);
    }

    @Test
    public void pinchOnAScaleGroupZoomsItsImage() throws Exception {
        page = UiPages.open("<group id=\"g\" gesture=\"scale\"><img id=\"im\"></img></group>",
                "#g { width: 300; height: 300; } #im { width: 300; height: 300; }", null);
        GroupBox group = (GroupBox) page.box("g");
        long t = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 50));
        // The second finger's down event encodes pointer index 1 in the action's index bits.
        group.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
        for (int i = 1; i <= 5; i++) {
            // Each move spreads the fingers 8 px further apart: after five moves they sit at 10
            // and 290, so the span grows from 200 to 280, a ratio of 1.4, well above the 1.05 the
            // assertion needs.
            group.dispatchTouchEvent(fingers(t + i * 20, MotionEvent.ACTION_MOVE, 50 - 8 * i, 250 + 8 * i));
        }
        group.dispatchTouchEvent(fingers(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 290));
        group.dispatchTouchEvent(fingers(t + 140, MotionEvent.ACTION_UP, 10));
        float[] m = new float[9];
        group.transformMatrix.getValues(m);
        assertTrue("zoomed in: " + group.currentScale, group.currentScale > 1.05f);
        // The x scale in the group's matrix must match the scale the group reports.
        assertEquals(group.currentScale, m[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void focusedInputOpensTheKeyboardAndTellsThePage() throws Exception {
        page = UiPages.open("<input id=\"in\"></input>", "#in { width: 300; height: 40; }",
                "window.addEventListener('openKeyBoard', function(id){ out('open ' + id); });"
                        + "window.addEventListener('closeKeyBoard', function(id){ out('close ' + id); });");
        EditTextField field = ((Input) page.box("in")).getEditText();
        // Idling before focus lets the page finish setting up so the openKeyBoard event is not
        // missed.
        TestWaits.idle(400);
        field.requestFocus();
        TestWaits.idle(400);
        assertEquals("open in", page.out());
        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's input method shadow records whether the soft keyboard was asked to show.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        field.clearFocus();
        TestWaits.idle(200);
        assertEquals("close in", page.out());
    }

    @Test
    public void linkedBarSlidesAboveTheKeyboardAndBack() throws Exception {
        page = UiPages.open("<group id=\"bar\"><input id=\"in\"></input></group>",
                "#bar { position: absolute; bottom: 10; width: 300; height: 50; link-keyboard: true; }"
                        + " #in { width: 300; height: 40; }", null);
        Box bar = page.box("bar");
        int rootHeight = bar.getRootView().getHeight();
        // One global layout pass runs first so the bar's resting position is recorded before any
        // keyboard appears.
        bar.getViewTreeObserver().dispatchOnGlobalLayout();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int restingY = at[1];

        // the keyboard takes the lower half of the window
        keyboard(bar, rootHeight / 2);
        bar.getLocationInWindow(at);
        // The bar's bottom edge must end at the top of the simulated keyboard, within 1 px.
        assertEquals(rootHeight / 2, at[1] + bar.getHeight(), 1);

        // Restoring the full height must slide the bar back to exactly where it rested.
        keyboard(bar, rootHeight);
        bar.getLocationInWindow(at);
        assertEquals(restingY, at[1]);
    }

    /** The visible frame becomes visibleHeight tall, then the bar's slide runs to its end. */
    private static void keyboard(Box bar, int visibleHeight) {
        // Lowering the display height shrinks the visible frame the way an open keyboard does, and
        // the global layout pass lets the bar react to it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        bar.getViewTreeObserver().dispatchOnGlobalLayout();
        Animation slide = bar.getAnimation();
        // The first getTransformation starts the slide; after the clock moves 300 ms, the second
        // call carries it to its end.
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        TestWaits.idle(200);
    }

    /** A touch event with one finger per x, all at y 150. */
    private static MotionEvent fingers(long down, int action, float... xs) {
        // Pointer ids follow array positions, and every finger gets pressure and size 1 at y 150.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time is passed in, while the event time is taken from the current clock.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Draws the view as the display would until its animation settles. */
    private static void frames(View v) {
        // Twelve draws in a row give the view's animation frames to advance through.
        for (int i = 0; i < 12; i++) drawn(v);
    }

    private static Bitmap drawn(View v) {
        // The bitmap matches the view's size, so two results can be compared with sameAs.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
