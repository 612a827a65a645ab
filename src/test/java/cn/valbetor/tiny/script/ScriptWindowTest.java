/*
 * Tests the window object and FileManager as page script sees them, on a live app that setUp
 * starts and moves to plain.tml. Each test calls a method through eval. It then either runs the
 * main looper with idle or polls the page with waitForScript. Finally it checks the Robolectric
 * dialog and toast shadows, script globals, or files in the activity's files directory.
 */
package cn.valbetor.tiny.script;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static cn.valbetor.tiny.TestWaits.idle;
import static cn.valbetor.tiny.script.ScriptTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The window object: navigation, dialogs, toasts, messages, timers and storage. */
@RunWith(RobolectricTestRunner.class)
public class ScriptWindowTest {

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start().open("plain.tml");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void assignOpensPagesAndReportsAppsThatCannotStart() {
        app.open("dom.tml");
        assertEquals("first", eval("document.getElementById('out').attributeForName('name')"));
        assertEquals("1", eval("window.assign('app://no.such.app')"));
    }

    @Test
    public void alertShowsTheMessage() {
        eval("window.alert('hello from script')");
        // The dialog is shown through the main looper, so the looper is run before ShadowDialog is
        // asked for the latest dialog.
        idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello from script",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void confirmCallsBackWithTheButtonIndex() {
        eval("var answer = null; window.confirm({title: 't', msg: 'sure?', buttons: ['yes', 'no']},"
                + " function (i) { answer = i; })");
        idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With buttons ['yes', 'no'], the negative button is expected to be the second entry. The
        // callback then gets index 1, which script sees as the string '1'.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertEquals("1", eval("answer"));
    }

    @Test
    public void infoShowsAToast() {
        eval("window.info('saved')");
        idle(50);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postedMessagesReachSubscribers() {
        eval("var got = null; window.addNotification('news', function (p) { got = p.title; });"
                + "window.postNotification('news', {title: 'fresh'})");
        // Delivery to the subscriber is awaited by polling, because it is not checked to happen
        // before postNotification returns.
        waitForScript("got == 'fresh'");
    }

    @Test
    public void timersRunAndStop() {
        eval("var fired = false; window.setTimeout(function () { fired = true; }, 30);"
                + "var ticks = 0; var id = window.setInterval(function () { ticks++; }, 20);");
        // With a 20 ms period and a 30 ms timeout, the test waits for both the timeout and at
        // least two ticks before the interval is cleared.
        waitForScript("fired && ticks >= 2");
        // stopped keeps the tick count at the moment of clearing.
        eval("window.clearInterval(id); var stopped = ticks;");
        // 150 ms spans about seven 20 ms periods, so any tick still firing would make ticks differ
        // from stopped.
        idle(150);
        assertEquals(Boolean.TRUE, eval("ticks == stopped"));
    }

    @Test
    public void valuesAreSavedLoadedAndRemoved() {
        // The same 'false' argument is given to save, load and remove. After removeValue,
        // loadValue is expected to give null rather than an empty string.
        eval("window.saveValue('colour', 'blue', 'false')");
        assertEquals("blue", eval("window.loadValue('colour', 'false')"));
        eval("window.removeValue('colour', 'false')");
        assertNull(eval("window.loadValue('colour', 'false')"));
    }

    @Test
    public void aFileUrlWithEscapesFindsItsFile() throws Exception {
        File file = new File(app.controller.get().getFilesDir(), "a b.txt");
        Files.write(file.toPath(), "x".getBytes());
        // toURI escapes the space as %20, so both calls must decode the URL to find "a b.txt".
        String url = file.toURI().toString(); // file:/.../a%20b.txt
        assertEquals(Boolean.TRUE, eval("FileManager.fileExists('" + url + "')"));
        assertEquals(Boolean.TRUE, eval("window.fileIsExists('" + url + "')"));
    }

    @Test
    public void deleteFileRemovesAnOrdinaryFile() throws Exception {
        File one = new File(app.controller.get().getFilesDir(), "one.txt");
        File two = new File(app.controller.get().getFilesDir(), "two.txt");
        Files.write(one.toPath(), "x".getBytes());
        Files.write(two.toPath(), "x".getBytes());
        // One file is named by a file: URI and the other by a plain path, so deleteFile is checked
        // with both forms. Each call must return true and leave no file behind.
        assertEquals(Boolean.TRUE, eval("FileManager.deleteFile('" + one.toURI() + "')"));
        assertEquals(Boolean.TRUE, eval("window.deleteFile('" + two.getPath() + "')"));
        assertFalse(one.exists());
        assertFalse(two.exists());
    }
}
