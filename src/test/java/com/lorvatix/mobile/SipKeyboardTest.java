/*
 * Drives the secure keyboard embed through a page under Robolectric. Each test calls start, which
 * opens sip.tml, finds the SipEditText in the window's view tree, and sends the options and open
 * parameters through script. Typing is simulated by reading the field's keyboard by reflection to
 * find key rectangles, then dispatching touch events to the keyboard view. Results come back as
 * script events that event reads. Encrypted results are opened with keys the test generates: SM2
 * with SM3 and SM4 in one test, and RSA with SHA-256 and AES in another.
 */
package com.lorvatix.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.valbetor.plus.PlusTestSupport;

import static cn.valbetor.plus.PlusTestSupport.eval;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import cn.valbetor.tiny.TestWaits;

/** The secure keyboard embed in a page: options, typing on the keyboard window, results and rules. */
@RunWith(RobolectricTestRunner.class)
public class SipKeyboardTest {
    /**
     * Set by start for each test and stopped in tearDown; it stays null when a test fails before
     * start assigns it, which tearDown checks.
     */
    private PlusTestSupport app;

    @After
    public void tearDown() throws Exception {
        if (app != null) app.stop();
    }

    /** Opens the page, hands the embed its options and opens the keyboard of the field in use. */
    private SipEditText start(String options) throws Exception {
        app = new PlusTestSupport().open("sip.tml");
        // Grid mode is read from the options text itself, so callers must write exactly type:
        // 'grid' with that spacing; any other spelling makes start look for a plain, non-grid
        // SipEditText instead.
        final boolean grid = options.contains("type: 'grid'");
        // A one-element array lets the waitFor lambda store the view it finds, since a plain local
        // would have to be effectively final.
        final SipEditText[] field = new SipEditText[1];
        // Polls the decor view until the page has built a matching field; options are sent only
        // once it exists.
        TestWaits.waitFor(() -> (field[0] = find(app.controller.get().getWindow().getDecorView(), grid)) != null);
        // Options go in before open, so the keyboard opens with this test's layout, encryption and
        // rules.
        eval("kb.setParam('options', " + options + ")");
        eval("kb.setParam('open', true)");
        // Returns only once the keyboard is up, so type can reach its keyboardView at once.
        TestWaits.waitFor(field[0]::isKeyBoardShowing);
        return field[0];
    }

    /**
     * Depth-first search in child order; the first SipEditText whose grid type matches the flag
     * wins, and null means none is attached yet.
     */
    private static SipEditText find(View view, boolean grid) {
        if (view instanceof SipEditText && (view instanceof GridSipEditText) == grid) return (SipEditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SipEditText found = find(((ViewGroup) view).getChildAt(i), grid);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Object> keys(SipEditText field) {
        // Reads the private fields sipKeyboard and then currentKeyboard by reflection; renaming
        // either field breaks every test here.
        Object keyboard = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "sipKeyboard"), "currentKeyboard");
        return ReflectionHelpers.callInstanceMethod(keyboard, "getSortedKeys");
    }

    private static List<String> labels(SipEditText field) {
        List<String> labels = new ArrayList<>();
        // Keeps the order of getSortedKeys and includes null labels, because the shuffle test
        // compares positions in this list.
        for (Object key : keys(field)) labels.add(ReflectionHelpers.callInstanceMethod(key, "getLabel"));
        return labels;
    }

    /** Taps the keys labelled with each character on the keyboard window. */
    private static void type(SipEditText field, String text) {
        View view = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "sipKeyboard"), "keyboardView");
        // Key rects are looked up afresh for every character, so each tap uses the keyboard's
        // current layout.
        for (char c : text.toCharArray()) {
            Rect rect = null;
            for (Object key : keys(field)) {
                // There is no break, so if two keys share a label the last one in sorted order is
                // tapped; a character with no key leaves rect null, and the tap below throws
                // NullPointerException.
                if (String.valueOf(c).equals(ReflectionHelpers.callInstanceMethod(key, "getLabel"))) {
                    rect = ReflectionHelpers.callInstanceMethod(key, "getRect");
                }
            }
            long now = SystemClock.uptimeMillis();
            // Down and up are 30 ms apart at the same key centre, so the press ends on the key it
            // began on.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
            TestWaits.idle(40);
        }
    }

    private static JSONArray event(String name) throws Exception {
        // Waits until the page script has set events.<name>, then round-trips the value through
        // JSON.stringify so it arrives as a JSONArray the tests can index.
        PlusTestSupport.waitForScript("events." + name);
        return new JSONArray((String) eval("JSON.stringify(events." + name + ")"));
    }

    @Test
    public void typingFillsThePlainFieldAndGetResultGivesTheText() throws Exception {
        SipEditText field = start("{type: 'nomal', keyBoardType: 'qwert', isEncryptState: 'false'}");
        type(field, "a1b2");
        assertEquals("a1b2", field.getText().toString());
        assertEquals("a1b2", event("textChange").getString(0));
        eval("kb.setParam('getResult', true)");
        JSONArray result = event("getResult");
        assertEquals("a1b2", result.getString(0));
        // Without encryption the second result value is empty; in the encrypted tests that slot
        // carries the encrypted client random.
        assertEquals("", result.getString(1));
    }

    /** The ciphertext opens with the SM2 private key the test holds; the field shows only masks. */
    @Test
    public void encryptedResultDecryptsWithThePrivateKey() throws Exception {
        // Builds an SM2 key pair on sm2p256v1; the public point goes to the page uncompressed, and
        // pubKeySig is that point signed with the matching private key.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(curve.getCurve(), curve.getG(),
                curve.getN(), curve.getH()), new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        SM2Signer signer = new SM2Signer();
        signer.init(true, pair.getPrivate());
        signer.update(point, 0, point.length);
        String sig = Base64.getEncoder().encodeToString(signer.generateSignature());

        // The serverRandom given here is mixed into the SM4 key derived below.
        SipEditText field = start("{type: 'nomal', isEncryptState: 'true', serverRandom: 'server-42',"
                + " outputValueType: '2', pubKey: '" + Base64.getEncoder().encodeToString(point)
                + "', pubKeySig: '" + sig + "'}");
        type(field, "pw9");
        // Three typed characters show as three mask characters, one per input.
        assertEquals("\u2022\u2022\u2022", field.getText().toString());
        eval("kb.setParam('getResult', true)");
        JSONArray result = event("getResult");

        // Result index 1 is the client random, SM2-encrypted in C1C3C2 order under the test's
        // public key.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, pair.getPrivate());
        byte[] random = Base64.getDecoder().decode(result.getString(1));
        byte[] clientRandom = sm2.processBlock(random, 0, random.length);
        // Key derivation traced: SM3 over the UTF-8 bytes of server-42 followed by the client
        // random gives 32 bytes; bytes 0-15 become the SM4 key and bytes 16-31 the CBC IV.
        byte[] key = sm3(concat("server-42".getBytes(StandardCharsets.UTF_8), clientRandom));
        PaddedBufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        sm4.init(false, new ParametersWithIV(new KeyParameter(key, 0, 16), key, 16, 16));
        // Result index 0 is the Base64 SM4-CBC, PKCS7-padded ciphertext of the typed text.
        byte[] cipher = Base64.getDecoder().decode(result.getString(0));
        byte[] out = new byte[sm4.getOutputSize(cipher.length)];
        int length = sm4.processBytes(cipher, 0, cipher.length, out, 0);
        // doFinal strips the padding, so length ends as the exact plaintext size, three bytes for
        // pw9.
        length += sm4.doFinal(out, length);
        assertEquals("pw9", new String(out, 0, length, StandardCharsets.UTF_8));
    }

    /** RSA with the default hash output: the ciphertext opens to SHA-256 of the input. */
    @Test
    public void rsaHashOutputAndABadSignatureGiveNoCiphertext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String pub = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // cipherType '1' goes with an RSA key here; pubKey is the X.509-encoded public key in
        // Base64, and no serverRandom is given.
        SipEditText field = start("{type: 'nomal', isEncryptState: 'true', cipherType: '1', pubKey: '" + pub + "'}");
        type(field, "abc");
        eval("kb.setParam('getResult', true)");
        JSONArray result = event("getResult");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Index 1 is the client random under RSA PKCS#1 v1.5 padding; its SHA-256 is the 32-byte
        // key, split below into a 16-byte AES key and a 16-byte IV.
        byte[] clientRandom = rsa.doFinal(Base64.getDecoder().decode(result.getString(1)));
        byte[] key = MessageDigest.getInstance("SHA-256").digest(clientRandom);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
        // The plaintext is not the text itself but the SHA-256 of its UTF-8 bytes, 32 bytes for
        // abc.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8)),
                aes.doFinal(Base64.getDecoder().decode(result.getString(0))));

        // events is reset so event waits for a fresh getResult; the same key now comes with a
        // pubKeySig that does not match it, and nothing is retyped.
        eval("events = {}; kb.setParam('options', {type: 'nomal', isEncryptState: 'true', cipherType: '1',"
                + " pubKey: '" + pub + "', pubKeySig: 'AAAA'})");
        eval("kb.setParam('getResult', true)");
        // With the signature rejected, the ciphertext slot is empty.
        assertEquals("", event("getResult").getString(0));
    }

    @Test
    public void lengthAndRegexRulesLimitTheInput() throws Exception {
        // With maxLength '3' and inputRegex '[0-9]', typing 1a23 refuses the a, and 1, 2 and 3
        // fill the field; the third digit reaches the limit.
        SipEditText field = start("{type: 'nomal', isEncryptState: 'false', maxLength: '3', inputRegex: '[0-9]'}");
        type(field, "1a23");
        assertEquals("123", field.getText().toString());
        JSONArray complete = event("complete");
        assertEquals("123", complete.getString(0));
        // Index 2 of complete is the input length.
        assertEquals(3, complete.getInt(2));
        // Reaching the length limit closes the keyboard as well as firing complete.
        assertFalse(field.isKeyBoardShowing());
        eval("kb.setParam('clear', true)");
        assertEquals("", field.getText().toString());
        // clear resets both the shown text and the count from getInputLength.
        assertEquals(0, field.getInputLength());
    }

    @Test
    public void shufflingMovesOnlyTheAllowedKeys() throws Exception {
        // onlydigital shuffles the ten digit keys, which come first in sorted order, and leaves
        // the qwerty row in place.
        SipEditText field = start("{type: 'nomal', isEncryptState: 'false', disordertype: 'onlydigital'}");
        List<String> labels = labels(field);
        // Copied because digits is sorted below, and subList is only a view over labels.
        List<String> digits = new ArrayList<>(labels.subList(0, 10));
        assertEquals(Arrays.asList("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"), labels.subList(10, 20));
        assertNotEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), digits);
        // Once sorted, the shuffled keys must still be exactly the ten digits, with none lost or
        // doubled.
        digits.sort(null);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), digits);
        // Taps still reach the moved keys because type looks them up by label.
        type(field, "7q");
        assertEquals("7q", field.getText().toString());

        // New options are set while the keyboard stays open; with all, the letter row moves as
        // well.
        eval("kb.setParam('options', {type: 'nomal', isEncryptState: 'false', disordertype: 'all'})");
        labels = labels(field);
        assertNotEquals(Arrays.asList("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"), labels.subList(10, 20));
        // Positions 36 to 40 keep their places under all: three unlabelled keys and two labelled
        // ones.
        assertEquals(Arrays.asList(null, null, "#+=", null, "完成"), labels.subList(36, 41));
    }

    @Test
    public void gridFieldCompletesWhenItsBoxesAreFull() throws Exception {
        // gridNumber '6' gives six boxes, and six digits fill them.
        SipEditText field = start("{type: 'grid', keyBoardType: 'number', isEncryptState: 'false', gridNumber: '6'}");
        type(field, "123456");
        JSONArray complete = event("complete");
        assertEquals("123456", complete.getString(0));
        assertEquals(6, complete.getInt(2));
        assertFalse(field.isKeyBoardShowing());
        // The number keyboard of a grid field still carries the 完成 key.
        assertTrue(labels(field).contains("完成"));
    }

    @Test
    public void gridNumberOutOfRangeGivesSixBoxes() throws Exception {
        // gridNumber '4' is out of range, so the field falls back to six boxes, and only a
        // six-digit input completes.
        SipEditText field = start("{type: 'grid', keyBoardType: 'number', isEncryptState: 'false', gridNumber: '4'}");
        // drawn 300 px wide, so each box gets its share
        field.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 300, 60);
        // Measured, laid out and drawn before typing, so the box count is exercised through a full
        // 300 by 60 px draw pass.
        field.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));
        type(field, "123456");
        assertEquals("123456", event("complete").getString(0));
    }

    /** A lift off the keys ends the press of the delete key, which then repeats no more. */
    @Test
    public void liftingOffTheKeysStopsTheDeleteRepeat() throws Exception {
        SipEditText field = start("{type: 'nomal', keyBoardType: 'qwert', isEncryptState: 'false'}");
        type(field, "abc");
        View view = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "sipKeyboard"), "keyboardView");
        Rect rect = null;
        // The key is found by its code, -3, rather than by label.
        for (Object key : keys(field)) {
            if ((int) ReflectionHelpers.callInstanceMethod(key, "getCode") == -3) rect = ReflectionHelpers.callInstanceMethod(key, "getRect");
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        // The up event is at y = -10, above the keyboard view, so the press ends off every key.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, rect.centerX(), -10, 0));
        // A full second passes with no input; any repeat still running would have removed
        // characters from abc.
        TestWaits.idle(1000);
        assertEquals("abc", field.getText().toString());
    }

    /** A second finger's key is typed when that finger lifts. */
    @Test
    public void aSecondFingerTypesItsKey() throws Exception {
        SipEditText field = start("{type: 'nomal', keyBoardType: 'qwert', isEncryptState: 'false'}");
        View view = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "sipKeyboard"), "keyboardView");
        Rect a = null, b = null;
        for (Object key : keys(field)) {
            if ("a".equals(ReflectionHelpers.callInstanceMethod(key, "getLabel"))) a = ReflectionHelpers.callInstanceMethod(key, "getRect");
            if ("b".equals(ReflectionHelpers.callInstanceMethod(key, "getLabel"))) b = ReflectionHelpers.callInstanceMethod(key, "getRect");
        }
        long now = SystemClock.uptimeMillis();
        // Event order traced: down on a; pointer 1 down on b (5 | 1 << 8 = 0x105); pointer 1 up (6
        // | 0x100 = 0x106); then up of a. b is typed at its lift and a at the final up, giving ba.
        view.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, a));
        view.dispatchTouchEvent(touch(now + 30, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b));
        view.dispatchTouchEvent(touch(now + 60, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b));
        view.dispatchTouchEvent(touch(now + 90, MotionEvent.ACTION_UP, a));
        TestWaits.idle(40);
        assertEquals("ba", field.getText().toString());
    }

    /** A touch event with one pointer on the centre of each rect. */
    private static MotionEvent touch(long time, int action, Rect... rects) {
        // Pointer ids are 0, 1, ... in rect order, so each pointer's index and id are equal.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[rects.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[rects.length];
        for (int i = 0; i < rects.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = rects[i].centerX();
            coords[i].y = rects[i].centerY();
        }
        // Each event uses its time as its down time too; meta and button state are 0, precision is
        // 1, and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(time, time, action, rects.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf zero-pads to the full length, and b is then written over that tail.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
