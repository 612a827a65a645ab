/*
 * Starts the sample app's MainActivity on a frame file and drives it as a user and page scripts
 * would. The tests cover tab presses, pushes and pops, the drawer, back presses, notifications,
 * styles, a second frame load, pad mode and an IDE zip reload. setUp writes the frame, sheet,
 * script and pages under the files dir and points the stored first page at the frame, and most
 * tests then call start, which builds the activity and waits for the first tab. Checks read the
 * screen through texts, which walks visible views. waitFor repeats a pre-draw, looper idling and a
 * decor draw until its condition holds.
 */
package cn.valbetor.tiny.frame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.hellotiny.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.debug.TinyDebug;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.ui.Label;
import cn.valbetor.tinyframe.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample app (MainActivity, behind the licence check) loading a frame with a tab bar of two
 * tabs, a left drawer and a style sheet, written to the app's files where file:/// URLs look first.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameAppTest {

    /**
     * Two tabs, each holding a navigator with one page, whose onPress selects its own index, plus
     * a left drawer 200 wide; t2 also carries an inline font-size.
     */
    private static final String FRAME = "<frame id=\"app\">\n"
            + "    <head><script src=\"frametest.js\"></script></head>\n"
            + "    <style href=\"frametest.css\"></style>\n"
            + "    <tabBar id=\"bar\">\n"
            + "        <tab id=\"t1\" class=\"tabc\" title=\"One\" onPress=\"document.getElementById('bar').selectIndex(0)\">\n"
            + "            <navigator><page url=\"ftab1.tml\"></page></navigator>\n"
            + "        </tab>\n"
            + "        <tab id=\"t2\" class=\"tabc\" title=\"Two\" style=\"font-size:20\" onPress=\"document.getElementById('bar').selectIndex(1)\">\n"
            + "            <navigator><page url=\"ftab2.tml\"></page></navigator>\n"
            + "        </tab>\n"
            + "    </tabBar>\n"
            + "    <drawer gravity=\"left\" style=\"width:200\"><page url=\"fdrawer.tml\"></page></drawer>\n"
            + "</frame>\n";

    /** id beats class beats tag; the id rule ends with a space and no ';'. */
    private static final String CSS = "#t1 { color: #ff0000 }\n.tabc { color: #00ff00; }\ntab { color: #0000ff; }\n";

    /** The frame's own script answers a page's notification. */
    private static final String JS = "var root = document.getDocumentElement();\n"
            + "window.addNotification('ping', function (msg) { window.info('pong ' + msg + ' from ' + root.attributeForName('id')); });\n";

    /**
     * Set by start; the pad-mode test replaces it with the landscape activity.
     */
    private BaseTinyActivity activity;

    @Before
    public void setUp() throws Exception {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        // frameThreadLocal is static, so frames left by earlier tests are cleared first.
        Tiny.frameThreadLocal.clear();
        Application ctx = RuntimeEnvironment.getApplication();
        // frametest.xml is the frame itself; the other files are what it and its tabs refer to.
        write(ctx, "frametest.xml", FRAME);
        write(ctx, "frametest.css", CSS);
        write(ctx, "frametest.js", JS);
        write(ctx, "ftab1.tml", page("Tab One"));
        write(ctx, "ftab2.tml", page("Tab Two"));
        write(ctx, "fpushed.tml", page("Pushed Page"));
        write(ctx, "fdrawer.tml", page("Drawer Page"));
        startAt(ctx, "frametest.xml");
    }

    /** The app's home becomes the frame written as name; the written files survive its start. */
    static void startAt(Context ctx, String name) throws Exception {
        // Saved as global, the kind of value LocalStorage.init keeps.
        LocalStorage.getInstance().saveString("firstLoadPage", name, true);
        // the app has run at this version before, so its first start does not wipe these files
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // Writes the installed version into the keys Tiny compares at start, so it sees no version
        // change.
        LocalStorage.getInstance().getBase().edit().putInt("app_version_code_tiny", info.versionCode)
                .putString("app_version_name_tiny", info.versionName).commit();
    }

    /**
     * A minimal page whose only label shows text, which texts then reports.
     */
    static String page(String text) {
        return "<tml>\n    <body>\n        <label value=\"" + text + "\"></label>\n    </body>\n</tml>\n";
    }

    static void write(Context ctx, String name, String content) throws Exception {
        File file = new File(ctx.getFilesDir(), "Documents/assets/tml/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    private void start() {
        // setup takes the activity through create, start and resume. The wait ends once the first
        // tab's page shows and both tabs have titles.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(activity.findViewById(R.id.content)).contains("Tab One")
                && tabs().size() == 2);
    }

    /**
     * Each round runs a pre-draw, 100 ms of looper time, a full draw onto a bitmap of at least 1 ×
     * 1 and a 20 ms sleep. Up to 100 rounds run. An exception from done fails the test, and a
     * timeout reports what content shows.
     */
    private void waitFor(Callable<Boolean> done) {
        View decor = activity.getWindow().getDecorView();
        try {
            for (int i = 0; i < 100; i++) {
                decor.getViewTreeObserver().dispatchOnPreDraw();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                // a draw pass runs the drawer's slide and the tabs' own painting
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                        Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
                Thread.sleep(20);
                if (done.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out; content shows " + texts(activity.findViewById(R.id.content)));
    }

    /** Texts of the visible TextViews and page labels under view (hidden fragments are left out). */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Order follows the view tree, depth first.
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Gone, invisible or fully transparent views are skipped along with their whole subtree,
        // which is how hidden tab pages drop out.
        if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // Label's text comes from getValue, so it is read apart from TextView.
        if (view instanceof Label && ((Label) view).getValue() != null) {
            out.add(((Label) view).getValue());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Only RadioButtons with a title count, so untitled buttons in rg_tab are ignored.
     */
    private List<RadioButton> tabs() {
        ViewGroup group = activity.findViewById(R.id.rg_tab);
        List<RadioButton> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().length() > 0) {
                out.add((RadioButton) group.getChildAt(i));
            }
        }
        return out;
    }

    private List<String> content() {
        return texts(activity.findViewById(R.id.content));
    }

    @Test
    public void frameShowsTabBarAndFirstTabPage() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rg_tab).getVisibility());
        assertEquals("One", tabs().get(0).getText().toString());
        assertEquals("Two", tabs().get(1).getText().toString());
        // Only the first tab's one label is visible.
        assertEquals(1, content().size());
        // the frame's own box tree is put on screen in the container
        assertTrue(((ViewGroup) activity.findViewById(R.id.container)).getChildCount() == 1);
    }

    @Test
    public void pressingASecondTabSwitchesPages() throws Exception {
        start();
        final RadioButton two = tabs().get(1);
        // the second tab's page loads hidden, a moment after the first
        waitFor(() -> {
            // The click is repeated each round until the page appears.
            two.performClick();
            return content().contains("Tab Two");
        });
        assertFalse(content().contains("Tab One"));
        // The pressed tab's button ends up checked.
        assertTrue(two.isChecked());
        // a second switch within the click interval (1 s) is ignored
        tabs().get(0).performClick();
        // 200 ms of looper time is well inside the 1 s interval, so content must still be Tab Two
        // alone.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(java.util.Collections.singletonList("Tab Two"), content());
        Thread.sleep(1100); // the interval is measured on the wall clock
        // Past the interval, the press is taken.
        tabs().get(0).performClick();
        waitFor(() -> content().contains("Tab One") && !content().contains("Tab Two"));
    }

    @Test
    public void pageScriptPushesAndPopsAPage() {
        start();
        // executeScriptToTop runs the script in the top page; push adds fpushed.tml to the current
        // tab's navigator.
        TinyFrame.executeScriptToTop("window.page.navigator.push({page:{url:'fpushed.tml'}})");
        // equals on the whole list also proves the tab page underneath is hidden.
        waitFor(() -> content().equals(java.util.Collections.singletonList("Pushed Page")));
        TinyFrame.executeScriptToTop("window.page.navigator.pop({})");
        waitFor(() -> content().equals(java.util.Collections.singletonList("Tab One")));
    }

    @Test
    public void pageScriptOpensTheDrawer() {
        start();
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // the drawer is set up a second after the frame is built
        waitFor(() -> drawer.getTag() != null);
        // openDrawer is called from page script once the drawer is ready.
        TinyFrame.executeScriptToTop("window.page.openDrawer('left')");
        waitFor(() -> drawer.isDrawerOpen(Gravity.START)
                && texts(activity.findViewById(R.id.left_drawer)).contains("Drawer Page"));
        // The style width 200 is scaled by TinyFrameContext.ratio and cut to int.
        assertEquals((int) (200 * TinyFrameContext.ratio), activity.findViewById(R.id.left_drawer).getLayoutParams().width);
        // back first closes the drawer
        activity.onBackPressed();
        waitFor(() -> !drawer.isDrawerOpen(Gravity.START));
        // Closing the drawer uses up the back press, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPopsThenExitsInTwoPresses() {
        start();
        TinyFrame.executeScriptToTop("window.page.navigator.push({page:{url:'fpushed.tml'}})");
        waitFor(() -> content().contains("Pushed Page"));
        // The first back pops the pushed page.
        activity.onBackPressed();
        waitFor(() -> content().equals(java.util.Collections.singletonList("Tab One")));
        // At the root page, the second back only shows the exit tip toast.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.exitTip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // System.exit would end the test JVM. A SecurityManager that allows everything but throws
        // on exit records the call instead.
        SecurityManager old = System.getSecurityManager();
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit blocked by test");
            }
        });
        try {
            // The next back after the tip finishes the activity and calls System.exit, which the
            // manager records and blocks.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException expected) {
            // the blocked System.exit
        } finally {
            // Restored in finally so later tests run without the blocking manager.
            System.setSecurityManager(old);
        }
        assertTrue(exited[0]);
        // The activity was finished before the exit call was blocked.
        assertTrue(activity.isFinishing());
        // the blocked exit left the process running after the application's onTerminate: start it
        // again so the test host can stop it
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void frameScriptHearsPageNotifications() {
        start();
        // The frame script's listener toasts 'pong', the message and the frame root's id.
        TinyFrame.executeScriptToTop("window.postNotification('ping', 'hi')");
        waitFor(() -> "pong hi from app".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A null inside a posted array or object still reaches the frame's listener. */
    @Test
    public void frameScriptHearsNotificationsHoldingNull() {
        start();
        TinyFrame.executeScriptToTop("window.postNotification('ping', ['a', null])");
        // JavaScript joins ['a', null] as 'a,', so the null came through as an empty item.
        waitFor(() -> "pong a, from app".equals(ShadowToast.getTextOfLatestToast()));
        TinyFrame.executeScriptToTop("window.postNotification('ping', {k: null})");
        // An object prints as [object Object], so it arrived even though it holds a null.
        waitFor(() -> "pong [object Object] from app".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void styleSheetAndInlineStylesReachTheTabs() {
        start();
        final RadioButton one = tabs().get(0);
        final RadioButton two = tabs().get(1);
        // id (#t1) beats class (.tabc) beats tag (tab); the buttons take the colour once styled
        waitFor(() -> one.getCurrentTextColor() != 0xFF0000FF && two.getCurrentTextColor() != 0xFF0000FF
                && one.getCurrentTextColor() != two.getCurrentTextColor());
        assertEquals(0xFFFF0000, one.getCurrentTextColor());
        assertEquals(0xFF00FF00, two.getCurrentTextColor());
        // t2's font-size 20 is compared as 20 sp at the test screen's metrics; t1 has no size and
        // must differ.
        float sp20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
        assertEquals(sp20, two.getTextSize(), 0.01f);
        assertTrue(one.getTextSize() != sp20);
    }

    @Test
    public void aSecondFrameLoadReplacesTheFirst() throws Exception {
        start();
        Context ctx = RuntimeEnvironment.getApplication();
        // A second frame with tabs Gamma and Delta; only Delta has an onPress.
        write(ctx, "frameb.xml", "<frame id=\"b\"><tabBar id=\"bb\">"
                + "<tab title=\"Gamma\"><navigator><page url=\"fgamma.tml\"></page></navigator></tab>"
                + "<tab title=\"Delta\" onPress=\"document.getElementById('bb').selectIndex(1)\">"
                + "<navigator><page url=\"fdelta.tml\"></page></navigator></tab></tabBar></frame>");
        write(ctx, "fgamma.tml", page("Gamma Page"));
        write(ctx, "fdelta.tml", page("Delta Page"));
        // B comes while A's build still has its staggered tab commits and hides pending
        TinyFrameContext frame = (TinyFrameContext) Tiny.frameThreadLocal.peek();
        // Kept so the test can check afterwards that A's document was released.
        FrameDocument first = frame.getCurDocument();
        // Loading B through A's own Tiny replaces the frame on screen.
        frame.getTiny().load(new java.net.URL("file:///tml/frameb.xml"));
        // Two seconds of looper time let A's pending work run after B has taken over.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // B's first tab page must be the only content, and its second tab must carry B's title.
        waitFor(() -> content().equals(java.util.Collections.singletonList("Gamma Page"))
                && tabs().size() == 2 && "Delta".equals(tabs().get(1).getText().toString()));
        assertNull(first.getExecutor()); // frame A's document was released
        final RadioButton delta = tabs().get(1);
        waitFor(() -> {
            delta.performClick();
            return content().equals(java.util.Collections.singletonList("Delta Page"));
        });
    }

    @Test
    public void padModeShowsTheSideBarBesideTheMainPage() throws Exception {
        start();
        Context ctx = RuntimeEnvironment.getApplication();
        write(ctx, "fpad.xml", "<frame id=\"pad\"><sideBar gravity=\"left\" style=\"width:200\"><page url=\"fside.tml\"></page></sideBar>"
                + "<navigator><page url=\"ftab1.tml\"></page></navigator></frame>");
        write(ctx, "fside.tml", page("Side Page"));
        // Static setting read when present opens the frame; the test sets it back to false at its
        // end.
        TinyConfig.PAD_MODE = true;
        TinyFrame.executeScriptToTop("window.page.present({url:'fpad.xml'})");
        // present starts a new activity. Robolectric only records the intent, so the test builds
        // TinyLandscapeActivity from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        activity = Robolectric.buildActivity(TinyLandscapeActivity.class, intent).setup().get();
        // The main page and the side bar's page both show, each in its own container.
        waitFor(() -> content().contains("Tab One")
                && texts(activity.findViewById(R.id.pad_frame_side)).contains("Side Page"));
        TinyConfig.PAD_MODE = false;
    }

    @Test
    public void frameLoadHandlersAndElementClicksRun() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Adds a clickable page element to the frame and a load listener to its script, both
        // written before start builds anything.
        write(ctx, "frametest.xml", FRAME.replace("</frame>", "<page id=\"p\" onclick=\"window.info('tapped')\"></page></frame>"));
        write(ctx, "frametest.js", JS + "document.addEventListener('load', function () { window.info('loaded'); });\n");
        start();
        // The load listener runs once the frame is built.
        waitFor(() -> "loaded".equals(ShadowToast.getTextOfLatestToast()));
        TinyFrameContext frame = (TinyFrameContext) Tiny.frameThreadLocal.peek();
        ((FrameElement) frame.getCurDocument().getElementById("p")).getView().performClick();
        waitFor(() -> "tapped".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The IDE's zip command: its entries land in the app's documents and the shown page reloads. */
    @Test
    public void ideZipReplacesTheShownPage() throws Exception {
        start();
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("assets/tml/ftab1.tml"));
        out.write(page("Tab One From IDE").getBytes("UTF-8"));
        out.close();
        MockWebServer ide = new MockWebServer();
        ide.enqueue(new MockResponse().setBody(new okio.Buffer().write(zip.toByteArray())));
        ide.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The zip's entry assets/tml/ftab1.tml overwrites the first tab's page that setUp wrote.
        new TinyDebug(activity, null).reload("{\"command\":\"resource\",\"type\":\"zip\",\"url\":\""
                + ide.url("/p.zip") + "\",\"path\":\"p.zip\"}");
        // Set back to false right after the reload command is handed over.
        TinyConfig.DEBUG_WITH_IDE = false;
        // Only the new text shows, so the shown page was reloaded from the replaced file.
        waitFor(() -> content().equals(java.util.Collections.singletonList("Tab One From IDE")));
        ide.shutdown();
    }
}
