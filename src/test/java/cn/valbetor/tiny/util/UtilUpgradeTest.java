/*
 * Drives UpgradeHelper.checkUpdate against canned answers at /demo/update/resource_version, under
 * the mock base URL set in setUp. A check ends in one of two ways. When nothing is new it calls
 * back; for an advised update it shows an AlertDialog and calls back only once the dialog is
 * answered. Two more cases are covered: a destroy between checks must not stop the next check, and
 * a destroy while the dialog shows must not break pressing accept.
 */
package cn.valbetor.tiny.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.net.NetTestSupport;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import static cn.valbetor.tiny.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade check against the app's server. */
@RunWith(RobolectricTestRunner.class)
public class UtilUpgradeTest {
    private NetTestSupport web;

    @Before
    public void setUp() throws Exception {
        web = new NetTestSupport();
        TinyConfig.APP_BASE_URL = web.url("/demo/");
        web.startApp();
    }

    @After
    public void tearDown() throws Exception {
        web.server.shutdown();
    }

    /** Runs a check; the flag tells whether it has ended (its callback ran). */
    private boolean[] check(String answer) {
        // The answer is registered under the path before the check starts, and each call to check
        // sets the body for that call.
        web.answers.put("/demo/update/resource_version", new MockResponse().setBody(answer));
        final boolean[] called = {false};
        UpgradeHelper.getInstance().checkUpdate(() -> called[0] = true);
        // Waits for either way of ending, because an update answer leaves the callback pending
        // while the dialog shows; the caller reads called[0] to tell the two apart.
        waitFor(() -> called[0] || ShadowAlertDialog.getLatestAlertDialog() != null);
        return called;
    }

    @Test
    public void checkSendsTheVersionsAndEndsWhenNothingIsNew() throws Exception {
        // The 000000 answer must end the check through its callback.
        assertTrue(check("{\"respCode\":\"000000\",\"respMsg\":\"latest\"}")[0]);
        // takeRequest gives the request the check sent, which must carry versionType=android and
        // both version parameters.
        HttpUrl sent = web.server.takeRequest().getRequestUrl();
        assertEquals("/demo/update/resource_version", sent.encodedPath());
        assertEquals("android", sent.queryParameter("versionType"));
        assertNotNull(sent.queryParameter("appversion"));
        assertNotNull(sent.queryParameter("resversion"));
    }

    @Test
    public void advisedAppUpdateAsksAndDecliningEndsTheCheck() throws Exception {
        boolean[] ended = check("{\"respCode\":\"900003\",\"appversionObj\":{\"name\":\"Hello 2\","
                + "\"url\":\"" + web.url("/app.apk") + "\",\"respMsg\":\"A new version\"}}");
        // After the 900003 answer the callback is still pending while the dialog is up.
        assertFalse(ended[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ended[0]);
        // a check after the script cancelled the last one (Resource.cancelUpdate) still runs
        UpgradeHelper.getInstance().destroy();
        // reset clears the previous dialog; without it, the second check's wait would be satisfied
        // at once by the old dialog.
        ShadowAlertDialog.reset();
        assertTrue(check("{\"respCode\":\"000000\"}")[0]);
    }

    @Test
    public void acceptingAnUpdateAfterTheScriptCancelledTheCheckDoesNotCrash() throws Exception {
        check("{\"respCode\":\"900003\",\"appversionObj\":{\"name\":\"Hello 2\","
                + "\"url\":\"" + web.url("/app.apk") + "\",\"respMsg\":\"A new version\"}}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        UpgradeHelper.getInstance().destroy(); // Resource.cancelUpdate while the dialog shows
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted to the main looper before checking that the dialog
        // has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
