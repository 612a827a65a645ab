/*
 * Checks the script Encrypt object and system's key helpers against known values. Digests,
 * encodings and AES-CBC are compared with standard results or with javax.crypto computed in the
 * test. RSA, 3DES and GCM, which may vary between runs, are checked by round trips. The last test
 * shows that a key and iv set through system serve the two-argument AES calls.
 */
package cn.valbetor.tiny.script;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static cn.valbetor.tiny.script.ScriptTestSupport.eval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The Encrypt constructor and the key helpers of system. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEncryptTest {

    /**
     * 24 characters, which matches the 24-byte key length of triple DES.
     */
    private static final String KEY24 = "0123456789abcdefghijklmn";

    private ScriptTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new ScriptTestSupport().start().open("plain.tml");
        eval("var enc = new Encrypt();");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void digestsAndEncodings() {
        // The standard MD5 and SHA-256 digests of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", eval("enc.md5('abc')"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", eval("enc.SHA256('abc')"));
        // A missing file gives no value at all rather than an empty string.
        assertEquals("undefined", eval("typeof enc.FileSHA256('/storage/emulated/0/none.txt')"));
        assertEquals("aGVsbG8gdGlueQ==", eval("enc.base64Encode('hello tiny')"));
        assertEquals("hello tiny", eval("enc.base64Decode('aGVsbG8gdGlueQ==')"));
        // Form encoding: the space becomes '+' and '&' becomes %26.
        assertEquals("a+b%26c", eval("enc.urlEncode('a b&c')"));
        assertEquals("a b&c", eval("enc.urlDecode('a+b%26c')"));
    }

    @Test
    public void rsaRoundTripsWithAGeneratedPair() {
        // new Array(40).join(...) gives 39 copies of ten digits, a 390-character string. That is
        // longer than the 128-byte modulus of a 1024-bit key can hold in one block.
        eval("var pair = system.getRSAInfo('1024');"
                + "var long = new Array(40).join('0123456789');"
                + "var sealed = enc.rsaEncode(long, pair.publicKey);"
                + "var sign = enc.rsaSign('signed text', pair.privateKey);");
        assertEquals(Boolean.TRUE, eval("enc.rsaDecode(sealed, pair.privateKey) == long"));
        assertEquals(Boolean.TRUE, eval("enc.rsaVerify('signed text', pair.publicKey, sign)"));
        // The same signature must fail for different text.
        assertEquals(Boolean.FALSE, eval("enc.rsaVerify('other text', pair.publicKey, sign)"));
    }

    @Test
    public void threeDesAndDes() throws Exception {
        // The ciphertext is passed back into the script unchanged for the decode.
        String sealed = (String) eval("enc.threeDesEncode('secret text', '" + KEY24 + "')");
        assertEquals("secret text", eval("enc.threeDesDecode('" + sealed + "', '" + KEY24 + "')"));
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("12345678".getBytes(), "DES"));
        // "des text" is 8 bytes, so PKCS5 adds a full padding block. The expected value is 16
        // bytes, or 32 lowercase hex characters.
        assertEquals(hex(des.doFinal("des text".getBytes())), eval("enc.desEncode('des text', '12345678')"));
    }

    @Test
    public void aesCbcMatchesTheStandardCipherAndGcmRoundTrips() throws Exception {
        String key = "k0k1k2k3k4k5k6k7";
        String iv = "i0i1i2i3i4i5i6i7";
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // 16-character key and iv, so this is AES-128 in CBC mode with the iv given as is.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        String expected = Base64.getEncoder().encodeToString(cbc.doFinal("body text".getBytes("UTF-8")));
        assertEquals(expected, eval("enc.aesEncode('body text', '" + key + "', '" + iv + "')"));
        assertEquals("body text", eval("enc.aesDecode('" + expected + "', '" + key + "', '" + iv + "')"));
        // Input that does not decrypt under this key and iv gives an empty string rather than an
        // exception.
        assertEquals("", eval("enc.aesDecode('bm90IGNpcGhlcg==', '" + key + "', '" + iv + "')"));

        Object gcm = eval("enc.gcmEncode('gcm text', '" + key + "')");
        // Two encryptions of the same text differ, yet each decodes with the key alone, so
        // whatever varies travels inside the output.
        assertNotEquals(gcm, eval("enc.gcmEncode('gcm text', '" + key + "')"));
        assertEquals("gcm text", eval("enc.gcmDecode('" + gcm + "', '" + key + "')"));
    }

    @Test
    public void sessionKeyAndIvSetByScriptServeTwoArgumentAes() {
        eval("system.setAESKey('s0b9k8w5x7j7q6v3'); system.setAESIv('v0v1v2v3v4v5v6v7');");
        assertEquals("s0b9k8w5x7j7q6v3", eval("system.getAESKey()"));
        // With no iv argument, the round trip must use the iv set through setAESIv for both
        // directions.
        assertEquals("plain", eval("enc.aesDecode(enc.aesEncode('plain', system.getAESKey()), system.getAESKey())"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, and %02x pads single digits,
        // so 0x0a gives "0a".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
