/*
 * Opens device.tml and has its scripts call device features. Each test checks the Android side
 * through Robolectric shadows: started intents, clipboard, input method, vibrator, window
 * attributes, dialogs, popups and sensor listeners. Pickers are faked in two steps. Rows is
 * registered as the contacts and media provider, and answer() returns a result to the activity the
 * script started. The script callbacks then read Rows' single row, and the test waits for the page
 * variable they set. Permissions are granted before the page opens, so each feature runs its
 * permitted path.
 */
package cn.valbetor.tiny.script;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Input;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static cn.valbetor.tiny.TestWaits.idle;
import static cn.valbetor.tiny.TestWaits.waitFor;
import static cn.valbetor.tiny.script.ScriptTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page scripts reaching the device: dialer, clipboard, pickers, keyboard, vibrator, window, menus, shake. */
@RunWith(RobolectricTestRunner.class)
public class ScriptDeviceTest {

    private ScriptTestSupport app;
    private Activity activity;

    /** The contacts and media providers: one row for any query, its file named after the uri. */
    public static class Rows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number",
                    "data1", "data2", "_data"});
            rows.addRow(new Object[]{"7", "Ann", 1, "555-01", 2, "/sdcard/" + uri.getLastPathSegment()});
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Granted before the page opens, so script calls reach the device instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new ScriptTestSupport().start().open("device.tml");
        activity = app.controller.get();
        Rows rows = new Rows();
        // One instance serves both authorities, so contact lookups and media path lookups both
        // read Rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, rows);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, rows);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /** Answers the activity that the page started for a result, as the picking app would. */
    private Intent answer(Uri picked) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle(50);
        return started.intent;
    }

    @Test
    public void telDialsTheNumberWithItsHashEncoded() {
        eval("window.tel('*123#')");
        idle(50);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The '#' reaches the dialer encoded as %23, while '*' stays as it is.
        assertEquals("tel:*123%23", call.getDataString());
    }

    @Test
    public void copyToPasteboardFillsTheClipboard() {
        eval("window.copyToPasteboard('copied text')");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pickedContactReachesThePage() {
        // The success callback joins the mobile array. With Rows' single row the expected text is
        // '7 Ann 555-01'.
        eval("var picked = null; window.contact(function (c) { picked = c.id + ' ' + c.name + ' ' + c.mobile.join(); },"
                + " function (e) { picked = 'error ' + e; })");
        idle(50);
        // The picked uri ends in contact id 7, which matches the _id that Rows answers with.
        Intent pick = answer(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        waitForScript("picked == '7 Ann 555-01'");
    }

    @Test
    public void recordedVideoPathReachesThePage() {
        eval("var clip = null; window.video({quality: 'high'}, function (p) { clip = p; }, function () { clip = 'cancel'; })");
        idle(50);
        Intent capture = answer(Uri.parse("content://media/external/video/media/clip.mp4"));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // quality 'high' arrives as EXTRA_VIDEO_QUALITY 1.
        assertEquals(1, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        waitForScript("clip == '/sdcard/clip.mp4'");
    }

    @Test
    public void recordedAudioPathReachesThePage() {
        eval("var sound = null; window.audio({}, function (p) { sound = p; }, function () { sound = 'cancel'; })");
        idle(50);
        Intent pick = answer(Uri.parse("content://media/external/audio/media/voice.amr"));
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/amr", pick.getType());
        waitForScript("sound == '/sdcard/voice.amr'");
    }

    @Test
    public void keyboardOpensOnTheFocusedInputAndClosesClearingIt() {
        // Reaches the real EditText behind the page's input with id "name", so its text can be set
        // and read directly.
        TextView field = ((Input) ((TmlElement) ScriptTestSupport.document().getElementById("name"))
                .getRenderable()).getEditText();
        field.setText("typed");
        // The input is focused first, because openKeyBoard is expected to show the keyboard on the
        // focused field.
        eval("document.getElementById('name').focus()");
        idle(50);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        eval("window.openKeyBoard()");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        eval("window.closeKeyBoard()");
        idle(50);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Closing the keyboard also empties the field that held "typed".
        assertEquals("", field.getText().toString());
    }

    @Test
    public void vibrationStartsOnceAndStops() {
        // With 'false', the pattern plays once: the repeat index is -1 and the vibration step is
        // 300 ms.
        eval("window.startVibrate('false')");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getPattern()[1]);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        eval("window.stopVibrate()");
        idle(50);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void statusBarColourAndSoftInputModeFollowTheScript() {
        eval("window.setStatusBar({backgroundColor: '#ff0000'}); window.setSoftInputMode('adjustPan')");
        // '#ff0000' becomes the opaque ARGB value 0xffff0000.
        assertEquals(0xffff0000, activity.getWindow().getStatusBarColor());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode);
        // A second mode call replaces the first rather than combining with it.
        eval("window.setSoftInputMode('adjustResize')");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode);
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals text exactly, or
     * returns null.
     */
    private static TextView row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void actionSheetRowClickGivesItsIndex() {
        eval("var chosen = null; var sheet = new ActionSheet(); sheet.options = {buttons: ['Take', 'Pick', 'Cancel']};"
                + " sheet.click = function (i) { chosen = i; }; sheet.show()");
        idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "Pick" is the second button, so its click must pass index 1.
        row(dialog.getWindow().getDecorView(), "Pick").performClick();
        // The longer idle lets the click callback run and the dialog dismiss before the checks.
        idle(250);
        assertEquals(1, eval("chosen"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mutiMenuRowClickGivesItsIndex() {
        eval("var item = null; var menu = new MutiMenu(); menu.data = ['One', 'Two', 'Three'];"
                + " menu.options = {element: document.getElementById('anchor')};"
                + " menu.click = function (i) { item = i; }; menu.show()");
        idle(50);
        // The popup is taken from the application shadow, which tracks the most recently shown
        // PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // "Three" is the third row, so the expected index is 2.
        row(popup.getContentView(), "Three").performClick();
        idle(250);
        assertEquals(2, eval("item"));
    }

    @Test
    public void mutiMenuWithoutAnAnchorDoesNotStopTheScript() {
        // shown becomes true only if show() returns without throwing when options has no element.
        eval("var shown = false; var plain = new MutiMenu(); plain.data = ['One']; plain.options = {};"
                + " plain.show(); shown = true");
        assertEquals(true, eval("shown"));
    }

    @Test
    public void shakeCallsBeginThenEnd() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // The accelerometer is added before shake.start(), so the script's listener has a sensor
        // to register on.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        eval("var shakes = ''; var shake = new Shake();"
                + " shake.begin = function () { shakes += 'b'; }; shake.end = function () { shakes += 'e'; }; shake.start()");
        // Rest first, then two strong x and y samples. The second one comes 150 ms after the rest
        // sample, and the third comes 700 ms later. Together they must produce exactly one begin
        // followed by one end.
        float[][] samples = {{0, 0, 9.8f}, {15, 15, 9.8f}, {15, 15, 9.8f}};
        long[] gaps = {0, 150, 700};
        for (int i = 0; i < samples.length; i++) {
            Thread.sleep(gaps[i]); // the detector times samples by the wall clock
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(samples[i]).setTimestamp(i).build());
        }
        assertEquals("be", eval("shakes"));
    }
}
