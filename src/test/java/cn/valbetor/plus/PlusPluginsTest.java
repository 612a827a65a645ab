/*
 * Drives the script plug-ins end to end through the page plus.tml, served by PlusTestSupport. Each
 * test runs script in that page with eval and plays the native side through Robolectric shadows:
 * camera frames, permission results, fingerprint events, WeChat replies and activity results. It
 * then waits with waitForScript until a page callback has set a variable, and only then asserts
 * that variable's value. setUp opens a fresh page before every test and tearDown stops it
 * afterwards. Plug-ins that start another activity are answered by building that activity from the
 * recorded intent and handing its result back to the page's activity with receiveResult.
 */
package cn.valbetor.plus;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.valbetor.yht.wxapi.WXEntryActivity;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.valbetor.plus.activity.CaptureActivity;

import static cn.valbetor.plus.PlusTestSupport.eval;
import static cn.valbetor.plus.PlusTestSupport.waitForScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.valbetor.tiny.TestWaits;

/** The script plug-ins of cn.valbetor.plus and com.valbetor.plus, from a page the app loads. */
@RunWith(RobolectricTestRunner.class)
public class PlusPluginsTest {
    /**
     * Holds the running MainActivity and the page server for one test; a new one is built in every
     * setUp.
     */
    private PlusTestSupport app;

    @Before
    public void setUp() throws Exception {
        // open returns only once the page's script has defined ready, so every test can call eval
        // at once.
        app = new PlusTestSupport().open("plus.tml");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * The MainActivity that PlusTestSupport built; plug-ins start their activities from it, so
     * requests are read from its shadow and results are fed back to it.
     */
    private Activity activity() {
        return app.controller.get();
    }

    @Test
    public void everyPlugInIsAConstructorInThePage() {
        // Each name must construct an object in the page; the name is passed as the assertion
        // message, so a failure tells which plug-in is missing.
        for (String name : Arrays.asList("TouchID", "TPQRCode", "TPStateDiscolourPlus", "TPWXLoginPlus",
                "TPWXSharePlus", "Signature", "TPTencentFaceVerify", "Location")) {
            assertEquals(name, "object", eval("typeof new " + name + "()"));
        }
    }

    /** A frame from the camera stand-in holding a QR code reaches the page's success. */
    @Test
    public void scanningGivesTheDecodedTextToSuccess() throws Exception {
        // Granting CAMERA first lets startReading go straight to CaptureActivity, not to the
        // PermissionActivity seen in refusedCameraPermissionReachesError.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        eval("var scanned; var qr = new TPQRCode(); qr.text = 'Scan';"
                + "qr.success = function(t) { scanned = 'ok:' + t; };"
                + "qr.error = function(e) { scanned = 'error:' + e; }; qr.startReading();");
        // startReading starts CaptureActivity for a result with request code 123; the same
        // recorded intent is needed later to route the result back.
        ShadowActivity.IntentForResult request = waitForRequest();
        assertEquals(123, request.requestCode);
        // Building CaptureActivity from the recorded intent gives it the options the page set,
        // such as text.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The camera field is read by reflection to learn the preview size, so the generated frame
        // has the byte layout the preview callback expects.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One preview frame holding the code is enough for the activity to decode it and finish,
        // as the next assertion checks.
        shadowOf(camera).invokePreviewCallback(nv21WithQrCode("hello plus", size.width, size.height));
        assertTrue(capture.isFinishing());
        ShadowActivity shadowCapture = shadowOf(capture);
        // Passes CaptureActivity's result code and intent to the page's activity, as the system
        // would after finish.
        shadowOf(activity()).receiveResult(request.intent, shadowCapture.getResultCode(), shadowCapture.getResultIntent());
        waitForScript("scanned");
        assertEquals("ok:hello plus", eval("scanned"));
    }

    /**
     * Two rounds on the same kind of qr object: pressing the custom bottom button, which the page
     * sees as error 0, then a cancelled capture, which gives the plug-in's fixed error text.
     */
    @Test
    public void scanRulesCancelAndCustomButton() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String start = "var scanned; var qr = new TPQRCode(); qr.bottomTitle = 'Manual';"
                + "qr.success = function(t) { scanned = 'ok:' + t; };"
                + "qr.error = function(e) { scanned = 'error:' + e; }; qr.startReading();";
        eval(start);
        ShadowActivity.IntentForResult request = waitForRequest();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        ViewGroup root = (ViewGroup) capture.findViewById(android.R.id.content);
        // Takes the third child of the content's first view as the bottom button; this index
        // follows CaptureActivity's layout order, so a layout change moves it.
        View button = ((ViewGroup) root.getChildAt(0)).getChildAt(2);
        button.performClick();
        shadowOf(activity()).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        waitForScript("scanned");
        assertEquals("error:0", eval("scanned"));

        eval(start);
        request = waitForRequest();
        // A cancelled result with no intent, as when the user backs out; CaptureActivity is not
        // built in this round.
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitForScript("scanned");
        assertEquals("error:识别出错", eval("scanned"));
    }

    /** The camera permission refused: the page's error is called rather than left waiting. */
    @Test
    public void refusedCameraPermissionReachesError() throws Exception {
        // Without a CAMERA grant, startReading goes to the permission library's
        // PermissionActivity; error here reads e.status, so this path hands the page an object
        // rather than a string.
        eval("var scanned; var qr = new TPQRCode(); qr.success = function(t) { scanned = 'ok:' + t; };"
                + "qr.error = function(e) { scanned = 'error:' + e.status; }; qr.startReading();");
        // A one-element array lets the lambda store the intent it polls for.
        final Intent[] asked = new Intent[1];
        TestWaits.waitFor(() -> (asked[0] = shadowOf(activity()).getNextStartedActivity()) != null);
        assertEquals(PermissionActivity.class.getName(), asked[0].getComponent().getClassName());
        PermissionActivity system = Robolectric.buildActivity(PermissionActivity.class, asked[0]).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED, so the camera is reported as refused.
        system.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        // refused for good: the settings prompt comes up and the user cancels it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForScript("scanned");
        // 401 is the status the page gets once the settings prompt is cancelled.
        assertEquals("error:401", eval("scanned"));
    }

    /**
     * Polls the page activity for the next start-for-result and checks that it targets
     * CaptureActivity. Each returned entry is taken off the shadow's list, so a second call finds
     * the next request, not the same one again.
     */
    private ShadowActivity.IntentForResult waitForRequest() {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        TestWaits.waitFor(() -> (found[0] = shadowOf(activity()).getNextStartedActivityForResult()) != null);
        assertEquals(CaptureActivity.class.getName(), found[0].intent.getComponent().getClassName());
        return found[0];
    }

    /**
     * Builds an NV21 preview frame: width*height luminance bytes, then width*height/2 interleaved
     * chroma bytes. The QR code is drawn only in the luminance plane, as a square of the shorter
     * side at the top-left. For a 640x480 preview the buffer is 640*480*3/2 = 460800 bytes, and
     * the code covers 480x480 of it.
     */
    private static byte[] nv21WithQrCode(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the colour bytes beyond the luminance plane leave
        // the frame grey-scale.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Black modules become 0 and everything else 255; pixels outside the square are
                // white, which leaves a quiet zone beside the code.
                boolean black = x < side && y < side && matrix.get(x, y);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /**
     * setParam on the element with id qr makes the embed render a bitmap; ZXing decodes the first
     * bitmap ImageView on screen and must get the same text back.
     */
    @Test
    public void qrCodeEmbedShowsTheCodeOfItsParam() throws Exception {
        eval("document.getElementById('qr').setParam('code', 'shown code')");
        // The image appears asynchronously, so the test waits until an ImageView with a
        // BitmapDrawable exists.
        TestWaits.waitFor(() -> findImage(activity().getWindow().getDecorView()) != null);
        Bitmap bitmap = ((BitmapDrawable) findImage(activity().getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds
        // them for the reader.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals("shown code", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    /**
     * Depth-first search in child index order that returns the first ImageView whose drawable is a
     * BitmapDrawable, or null when there is none.
     */
    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Uses one TouchID object for three outcomes. Without fingerprint hardware, isSupport is false
     * and touch() reports 0001. Once the shadows report hardware, an enrolled print and a secure
     * keyguard, a failed attempt gives 0002 and a match gives 0000.
     */
    @Test
    public void fingerprintMatchGivesSuccessAndMissingHardwareTheError() {
        eval("var result; var touch = new TouchID(); touch.localizedCancelTitle = 'Cancel';"
                + "touch.success = function(m, c) { result = c; }; touch.error = function(m, c) { result = c; };");
        assertEquals(false, eval("touch.isSupport"));
        eval("touch.touch()");
        waitForScript("result");
        assertEquals("0001", eval("result"));

        // The feature flag, hardware, enrolled fingerprint and secure lock screen are all set
        // before the second touch(), so that call sees a device able to authenticate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // result is reset before each round because waitForScript only waits for it to be truthy;
        // a stale code would pass at once.
        eval("result = undefined; touch.touch()");
        manager.authenticationFails();
        waitForScript("result");
        assertEquals("0002", eval("result"));
        eval("result = undefined");
        manager.authenticationSucceeds();
        waitForScript("result");
        assertEquals("0000", eval("result"));
        eval("touch.closeTouch()");
    }

    /**
     * Type '1' sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status bar icons, and type
     * '2' clears it; only that bit is checked.
     */
    @Test
    public void statusBarTextTurnsDarkForTypeOneOnly() {
        View decor = activity().getWindow().getDecorView();
        eval("new TPStateDiscolourPlus().changeColor({type: '1'})");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        eval("new TPStateDiscolourPlus().changeColor({type: '2'})");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Without the WeChat app the login reports it; a reply WeChat hands back reaches success. */
    @Test
    public void weChatLoginReportsAMissingAppAndPassesTheReplyCode() {
        // With no WeChat app installed under Robolectric, wechatLogin calls error with the
        // plug-in's fixed message; a SendAuth.Resp delivered afterwards still reaches success on
        // the same page.
        eval("var login; var wx = new TPWXLoginPlus();"
                + "wx.data = {scope: 'snsapi_userinfo', state: 's1', appId: 'wx0123456789'};"
                + "wx.success = function(code) { login = 'code:' + code; };"
                + "wx.error = function(e) { login = 'error:' + e; }; wx.wechatLogin();");
        waitForScript("login");
        assertEquals("error:未安装微信客户端", eval("login"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "auth-code";
        // get() without setup() leaves the activity without lifecycle calls; onResp is called
        // directly, as the SDK would after WeChat replies.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).get();
        entry.onResp(resp);
        // login already holds the error text, so the wait looks for the code prefix rather than
        // for any value.
        waitForScript("login.indexOf('code') == 0");
        assertEquals("code:auth-code", eval("login"));
        // WXEntryActivity finishes itself once it has passed the reply on.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatShareReplyReachesThePage() {
        eval("var shared; var sh = new TPWXSharePlus(); sh.appId = 'wx0123456789';"
                + "sh.data = {type: '1', judge: '0', desr: 'hello'};"
                + "sh.success = function(m) { shared = 'ok:' + m; };"
                + "sh.error = function(e) { shared = 'error:' + e; }; sh.wxShareOrCollection();");
        waitForScript("shared");
        assertEquals("error:未安装微信客户端", eval("shared"));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // -2 is the SDK's user-cancel code, which the plug-in turns into an error message for the
        // page.
        resp.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class).get().onResp(resp);
        // shared still holds the missing-app error, so the wait is for it to change.
        waitForScript("shared != 'error:未安装微信客户端'");
        assertEquals("error:用户取消", eval("shared"));
    }
}
