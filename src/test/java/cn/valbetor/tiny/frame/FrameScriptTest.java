/*
 * Runs the sample app's MainActivity on Robolectric against frame files written before start, then
 * checks what frame scripts did. setUp clears the frame stack in Tiny.frameThreadLocal and writes
 * a two-tab frame whose head loads a tag script and a timer script. It then points the app at that
 * frame and waits until one frame is on the stack with its top page fully shown. Tests read the
 * top TinyFrameContext's document, the latest toast, or a second activity started for a presented
 * frame.
 */
package cn.valbetor.tiny.frame;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.example.hellotiny.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.valbetor.tiny.TestWaits;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tinyframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Frame scripts (tags, timers) and a page's window.back, in the sample app (MainActivity, behind
 * the licence check) loading frames written to the app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameScriptTest {

    private static final String FRAME = "<frame id=\"app\">\n"
            + "    <head><script src=\"ftags.js\"></script><script src=\"ftimer.js\"></script></head>\n"
            + "    <tabBar id=\"bar\">\n"
            + "        <tab id=\"t1\" title=\"One\"><navigator><page url=\"fpage.tml\"></page></navigator></tab>\n"
            + "        <tab id=\"t2\" title=\"Two\"><navigator><page url=\"fpage.tml\"></page></navigator></tab>\n"
            + "    </tabBar>\n"
            + "</frame>\n";

    private static final String TAGS_JS = "var tabs = document.getElementsByTagName('tab');\n"
            + "tabs[1].setAttribute('mark', 'second of ' + tabs.length);\n"
            + "tabs[0].setAttribute('mark', 'first');\n";

    private static final String PRESENTED = "<frame id=\"presented\">\n"
            + "    <navigator><page url=\"fpage.tml\"></page></navigator>\n"
            + "</frame>\n";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        // Clearing the stack first lets the frame counts checked by topPageShown start from zero
        // in every test.
        Tiny.frameThreadLocal.clear();
        Application ctx = RuntimeEnvironment.getApplication();
        FrameAppTest.write(ctx, "fscript.xml", FRAME);
        FrameAppTest.write(ctx, "ftags.js", TAGS_JS);
        FrameAppTest.write(ctx, "ftimer.js", "window.setTimeout(function () { window.info('timeout ran'); }, 50);\n");
        FrameAppTest.write(ctx, "fpresented.xml", PRESENTED);
        FrameAppTest.write(ctx, "fpage.tml", FrameAppTest.page("Page"));
        FrameAppTest.startAt(ctx, "fscript.xml");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, () -> topPageShown(1));
    }

    /** Runs the main looper and the activity's pre-draw (where its frame is built) until done. */
    private static void waitFor(Activity activity, Callable<Boolean> done) {
        View decor = activity.getWindow().getDecorView();
        TestWaits.waitFor(() -> {
            decor.getViewTreeObserver().dispatchOnPreDraw();
            return done.call();
        });
    }

    private static TinyFrameContext top() {
        return (TinyFrameContext) Tiny.frameThreadLocal.peek();
    }

    private static boolean topPageShown(int frames) {
        // A page counts as shown once the stack holds the expected number of frames and the top
        // fragment's view has reached full alpha 1. A page still fading in does not count.
        return Tiny.frameThreadLocal.size() == frames && top().getNavigator().topFragment.getView().getAlpha() == 1f;
    }

    @Test
    public void frameScriptGetsEachTabByTagName() {
        // The script marks tabs[0], which is t1, last, so once t1 has a mark both marks are in
        // place. t2 reads second of 2 because getElementsByTagName found both tabs.
        waitFor(activity, () -> top().getCurDocument().getElementById("t1").getAttribute("mark") != null);
        assertEquals("first", top().getCurDocument().getElementById("t1").getAttribute("mark"));
        assertEquals("second of 2", top().getCurDocument().getElementById("t2").getAttribute("mark"));
    }

    @Test
    public void frameScriptTimeoutRunsItsCallback() {
        waitFor(activity, () -> "timeout ran".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageBackClosesAPresentedFrameAsDismissDoes() {
        TinyFrame.executeScriptToTop("window.page.present({url:'fpresented.xml', animate:'slideFromBottom'})");
        // present starts a new activity, so the started intent is taken from the shadow and built
        // as a TinyActivity here. Two frames on the stack means the presented page is up.
        Activity presented = Robolectric.buildActivity(TinyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(presented, () -> topPageShown(2));
        TinyFrame.executeScriptToTop("window.back('slideFromBottom')");
        // Gives the back call time to run before checking that the presented activity is finishing
        // with the push_up_out exit animation.
        TestWaits.idle(100);
        assertTrue(presented.isFinishing());
        assertEquals(R.anim.push_up_out, shadowOf(presented).getPendingTransitionExitAnimationResourceId());
    }
}
