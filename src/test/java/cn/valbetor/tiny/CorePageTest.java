/*
 * Drives a page's host services from script in a Robolectric test. Each test loads a page from the
 * in-memory files built in start, runs script in the page's Tiny, and then checks the dialogs,
 * popups, stored values or element attributes that result. Script results are written with
 * window.saveValue and read back through stored, so assertions never need a value returned from
 * script. TmlTestApp.idle follows each action that posts work to the main looper, and stop closes
 * the app so the next test starts with a fresh one.
 */
package cn.valbetor.tiny;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.message.MessageManager;
import cn.valbetor.tiny.tml.TmlTestApp;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.util.PerfSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Core jobs a page gets from its host: dialogs, popup window, message bus, language keys. */
@RunWith(RobolectricTestRunner.class)
public class CorePageTest {
    /**
     * Rebuilt before every test; executeScript runs page script through its tiny field.
     */
    private TmlTestApp app;

    @Before
    public void start() throws Exception {
        // Paths map to page sources. The label in core.tml takes its value from the ${hello} key
        // that the language test fills in, and menu.tml adds the anchor label and a div with id
        // paging.
        Map<String, String> files = new HashMap<>();
        files.put("/core.tml", "<tml><body><label id=\"t\" value=\"${hello}\"></label></body></tml>");
        files.put("/pop.tml", "<tml><body><label id=\"p\">Popup</label></body></tml>");
        files.put("/menu.tml", "<tml><body><label id=\"anchor\" value=\"Pick\"></label><div id=\"paging\"></div></body></tml>");
        app = new TmlTestApp(files);
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    /**
     * Reads the non-global value under name, where the scripts' saveValue calls with 'false' are
     * expected to land.
     */
    private String stored(String name) {
        return LocalStorage.getInstance().loadString(name, false);
    }

    @Test
    public void alertAndConfirmDialogs() throws Exception {
        app.load("/core.tml");
        // an alert given as an object, without a callback
        app.tiny.executeScript("window.alert({title:'T', msg:'Saved', button:'OK'})");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        // No callback was passed, yet the positive button must still dismiss the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal posted to the main looper run before isShowing is read.
        TmlTestApp.idle();
        assertFalse(alert.isShowing());

        // The callback saves its argument r. After the negative button the test expects the stored
        // string "1", not a boolean.
        app.tiny.executeScript("window.confirm('Sure?', function(r){ window.saveValue('answer', r, 'false'); })");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
        // The negative button is pressed here so the answer differs from an OK press.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TmlTestApp.idle();
        assertEquals("1", stored("answer"));
    }

    @Test
    public void popupWindowTakesPositionalOptions() throws Exception {
        app.load("/core.tml");
        // Positional options after the URL: width '80%', height '50%', the animation name, then
        // the closeable flag as a string.
        app.tiny.executeScript("window.open('pop.tml', '80%', '50%', 'slideFromBottom', 'true')");
        TmlTestApp.idle();
        // The popup is a Dialog subclass, so Robolectric's latest-dialog record finds it.
        TinyPopWindow pop = (TinyPopWindow) ShadowDialog.getLatestDialog();
        assertTrue(pop.isShowing());
        // closeable "true" lets an outside tap close it
        assertTrue(shadowOf(pop).isCancelableOnTouchOutside());
    }

    @Test
    public void popupClosedBeforeItsVisibleTimeTellsThePageUnderItOnce() throws Exception {
        app.load("/core.tml");
        // Counts didAppear events on the page under the popup so the end of the test can check how
        // often they fired.
        app.tiny.executeScript("var appeared = 0; document.addEventListener('didAppear', function(){ appeared++; })");
        // Here the fourth argument is an options object instead of positional strings; it carries
        // visibleTime in milliseconds.
        app.tiny.executeScript("window.open('pop.tml', '80%', '50%', {animationType: 'flipHorizontal', visibleTime: '3000'})");
        // Several idle passes let the open animation and the steps it posts finish.
        for (int i = 0; i < 10; i++) TmlTestApp.idle();
        TinyPopWindow pop = (TinyPopWindow) ShadowDialog.getLatestDialog();
        assertTrue(pop.isShowing());
        // the popup page closes itself well before the three seconds are up
        pop.getTiny().close();
        for (int i = 0; i < 10; i++) TmlTestApp.idle();
        assertFalse(pop.isShowing());
        // The extra passes make sure a second didAppear, if one were posted, would have run before
        // the count is read.
        for (int i = 0; i < 40; i++) TmlTestApp.idle();
        assertEquals(1, ((Number) app.tiny.executeScript("appeared")).intValue());
    }

    @Test
    public void menuOpensAtAnAnchorOnTheLeftEdge() throws Exception {
        app.load("/menu.tml");
        // options.element names the view the menu is anchored to.
        app.tiny.executeScript("var m = new MutiMenu(); m.data = ['one', 'two'];"
                + " m.options = {element: document.getElementById('anchor'), height: 30}; m.show();");
        TmlTestApp.idle();
        // The menu is an Android PopupWindow, so it is found through the application shadow and
        // not the dialog record.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu != null && menu.isShowing());
    }

    @Test
    public void menuOpensOnAPageWithoutAPager() throws Exception {
        app.load("/core.tml");
        // core.tml has no div with id paging, unlike menu.tml, so this covers show() on a page
        // without a pager.
        app.tiny.executeScript("var m = new MutiMenu(); m.data = ['one', 'two'];"
                + " m.options = {element: document.getElementById('t'), height: 30}; m.show();");
        TmlTestApp.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu != null && menu.isShowing());
    }

    @Test
    public void messageReachesThePageThatListens() throws Exception {
        app.load("/core.tml");
        // The page registers a listener for 'greet' only.
        app.tiny.executeScript("window.addNotification('greet', function(m){ window.saveValue('greeting', m, 'false'); })");
        // A message under another name goes out first, next to the one the page listens for.
        Message other = new Message();
        other.messageName = "other";
        other.message = "no";
        MessageManager.getInstance().sendMessage(other);
        Message message = new Message();
        message.messageName = "greet";
        message.message = "hi";
        MessageManager.getInstance().sendMessage(message);
        // Delivery is posted to the main looper, so the stored value appears only after idling.
        TmlTestApp.idle();
        assertEquals("hi", stored("greeting"));
    }

    @Test
    public void languageKeysAreReplacedFromTheDatabase() throws Exception {
        // LangDBManager.INSTANCE is shared, so deleteAll at both ends keeps its rows out of other
        // tests.
        LangDBManager db = LangDBManager.INSTANCE;
        db.deleteAll();
        db.saveData(Arrays.asList(
                new LangEntity().setLang("en").setKey("hello").setValue("Pay $5 \\ now"),
                new LangEntity().setLang("zh-Hans").setKey("hello").setValue("你好")));
        assertTrue(db.hasData());
        assertEquals("你好", db.getLang("zh-Hans", "hello").getValue());
        // A key with no row gives null.
        assertNull(db.getLang("en", "bye"));

        // The language is set before load, and the attribute is checked straight after load, so
        // the replacement happens while the page loads.
        PerfSettings.setSystemLanguage("en");
        TmlDocument doc = app.load("/core.tml");
        assertEquals("Pay $5 \\ now", TmlTestApp.el(doc, "t").getAttribute("value"));

        db.deleteAll();
        assertFalse(db.hasData());
    }
}
