/*
 * Collects characters as masked code points and rebuilds the plain text only when encrypting,
 * comparing or counting. The caller sets a public key with setPubKeyAndSig, which picks SM2 or RSA
 * from the key bytes, and a matching cipher type and the server random with their setters.
 * getEncryptedClientRandom and getEncryptedValue then return Base64 values built from the same
 * clientRandom until clearAllCharacters replaces it. checkKey guards both methods, so a missing
 * key or a key that does not match the cipher type raises a CodeException.
 */
package com.lorvatix.mobile.sipcryptor;

import android.util.Base64;

import com.lorvatix.mobile.log.CodeException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Holds the typed characters of one secure field, masked in memory, and encrypts them for the
 * server.
 * <ul>
 * <li>Public key: Base64 of an SM2 point (04|X|Y) or of a SubjectPublicKeyInfo (SM2 or RSA). A
 * non-empty signature must be the key's own signature over the key bytes (SM2 with SM3, or
 * SHA256withRSA).</li>
 * <li>clientRandom: 16 random bytes per input session; encrypted random = Base64 of the
 * clientRandom encrypted with the public key (SM2 C1C3C2, or RSA PKCS#1 v1.5).</li>
 * <li>Session key: H(serverRandom UTF-8 | clientRandom), H = SM3 for SM2 and SHA-256 for RSA;
 * bytes 0-15 are the key and 16-31 the IV.</li>
 * <li>Encrypted input = Base64 of SM4-CBC (SM2) or AES-CBC (RSA), PKCS#7 padding, over
 * H(input UTF-8) for OUTPUT_VALUE_HASH (1) or over the input UTF-8 for OUTPUT_VALUE_ORIGINAL (2).</li>
 * </ul>
 */
public class SipCryptor {
    public static final int CIPHER_SM2 = 0;
    public static final int CIPHER_RSA = 1;
    /**
     * Any other output type, including 1, hashes the input before encryption.
     */
    private static final int OUTPUT_VALUE_ORIGINAL = 2;

    /**
     * Sent as the code of the CodeException these methods throw.
     */
    private static final int ERROR_NO_PUBLIC_KEY = 0xB0010001;
    private static final int ERROR_KEY_TYPE = 0xB0010002;
    private static final int ERROR_ENCRYPT = 0xB0010003;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each entry is a code point XORed with this instance's mask.
     */
    private final List<Integer> characters = new ArrayList<>();
    /**
     * Chosen per instance, so mapped values are only meaningful in the instance that produced
     * them.
     */
    private final int mask = RANDOM.nextInt();
    /**
     * Sixteen fresh random bytes per instance, replaced by clearAllCharacters.
     */
    private byte[] clientRandom = newClientRandom();
    private String serverRandom = "";
    /**
     * Set independently of the key; checkKey requires the two to match.
     */
    private int cipherType = CIPHER_SM2;
    private ECPublicKeyParameters sm2Key;
    private PublicKey rsaKey;

    public static SipCryptor createInstance() {
        return new SipCryptor();
    }

    public boolean setPubKeyAndSig(String pubKeyBase64, String sigBase64) {
        // Both keys are cleared first, so any failed call leaves no key and later encryption
        // throws the no-public-key error.
        sm2Key = null;
        rsaKey = null;
        if (pubKeyBase64 == null || pubKeyBase64.isEmpty()) return false;
        try {
            byte[] keyBytes = Base64.decode(pubKeyBase64, Base64.DEFAULT);
            byte[] sig = sigBase64 == null || sigBase64.isEmpty() ? null : Base64.decode(sigBase64, Base64.DEFAULT);
            byte[] point = null;
            // Sixty-five bytes starting with 0x04 are read as an uncompressed point (1 + 32 + 32);
            // anything else is parsed as a SubjectPublicKeyInfo.
            if (keyBytes.length == 65 && keyBytes[0] == 4) {
                point = keyBytes;
            } else {
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(keyBytes);
                // An RSA key returns here after its optional signature check; any other key info
                // has its key bit string read as an SM2 point.
                if (PKCSObjectIdentifiers.rsaEncryption.equals(info.getAlgorithm().getAlgorithm())) {
                    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
                    if (sig != null) {
                        Signature verifier = Signature.getInstance("SHA256withRSA");
                        verifier.initVerify(key);
                        verifier.update(keyBytes);
                        if (!verifier.verify(sig)) return false;
                    }
                    rsaKey = key;
                    return true;
                }
                point = info.getPublicKeyData().getBytes();
            }
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECPublicKeyParameters key = new ECPublicKeyParameters(curve.getCurve().decodePoint(point),
                    new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()));
            if (sig != null) {
                SM2Signer verifier = new SM2Signer();
                // false puts the signer in verify mode; the signature covers the whole decoded key
                // bytes, raw point or full structure.
                verifier.init(false, key);
                verifier.update(keyBytes, 0, keyBytes.length);
                if (!verifier.verifySignature(sig)) return false;
            }
            sm2Key = key;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom == null ? "" : serverRandom;
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public int getMappedValue(String character) {
        // Only the first code point is mapped, so "ab" maps just 'a', and an empty string throws.
        return character.codePointAt(0) ^ mask;
    }

    public boolean insertMappedValue(int mappedValue) {
        // Expects a value from this instance's getMappedValue; it always reports success.
        characters.add(mappedValue);
        return true;
    }

    public boolean deleteCharacter() {
        if (characters.isEmpty()) return false;
        // Removes the last entered character, like a backspace.
        characters.remove(characters.size() - 1);
        return true;
    }

    /**
     * Empties the input and starts a new input session with a new client random.
     */
    public void clearAllCharacters() {
        characters.clear();
        // The session key depends on clientRandom, so the encrypted client random must be fetched
        // again after this.
        clientRandom = newClientRandom();
    }

    public String getEncryptedValue(int outputValueType) throws CodeException {
        checkKey();
        byte[] input = plainText().getBytes(UTF8);
        byte[] value = outputValueType == OUTPUT_VALUE_ORIGINAL ? input : hash(input);
        // SM3 and SHA-256 both give 32 bytes: the first 16 form the key and the last 16 the IV.
        byte[] sessionKey = hash(concat(serverRandom.getBytes(UTF8), clientRandom));
        CipherParameters params = new ParametersWithIV(new KeyParameter(sessionKey, 0, 16), sessionKey, 16, 16);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(cipherType == CIPHER_RSA ? AESEngine.newInstance() : new SM4Engine()),
                new PKCS7Padding());
        cipher.init(true, params);
        // getOutputSize is an upper bound, and only the length actually written is encoded; e.g. a
        // 32-byte hash gains a full 16-byte padding block, giving 48 bytes.
        byte[] out = new byte[cipher.getOutputSize(value.length)];
        try {
            int length = cipher.processBytes(value, 0, value.length, out, 0);
            length += cipher.doFinal(out, length);
            return Base64.encodeToString(out, 0, length, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CodeException(ERROR_ENCRYPT, "encryption failed: " + e.getMessage());
        }
    }

    public String getEncryptedClientRandom() throws CodeException {
        checkKey();
        try {
            byte[] out;
            // Both branches pass RANDOM to the cipher, so repeated calls give different
            // ciphertexts for the same client random.
            if (cipherType == CIPHER_RSA) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, rsaKey, RANDOM);
                out = cipher.doFinal(clientRandom);
            } else {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(true, new ParametersWithRandom(sm2Key, RANDOM));
                out = engine.processBlock(clientRandom, 0, clientRandom.length);
            }
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CodeException(ERROR_ENCRYPT, "encryption failed: " + e.getMessage());
        }
    }

    /**
     * Composition of the input without its value: counts of {digits, lower case, upper case, others}.
     */
    public int[] getCipherAttributes() {
        int[] counts = new int[4];
        String text = plainText();
        // Counts UTF-16 chars, so a supplementary character lands twice in the last slot; e.g.
        // "aB3!" gives {1, 1, 1, 1}.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') counts[0]++;
            else if (c >= 'a' && c <= 'z') counts[1]++;
            else if (c >= 'A' && c <= 'Z') counts[2]++;
            else counts[3]++;
        }
        return counts;
    }

    public boolean checkInputValueMatch(SipCryptor other) throws CodeException {
        if (other == null) throw new CodeException(ERROR_NO_PUBLIC_KEY, "no input to compare with");
        // Compares the unmasked texts, so two instances with different masks still match on equal
        // input.
        return plainText().equals(other.plainText());
    }

    private void checkKey() throws CodeException {
        if (sm2Key == null && rsaKey == null) {
            throw new CodeException(ERROR_NO_PUBLIC_KEY, "public key is not set");
        }
        // The key kind must agree with the cipher type; e.g. type RSA with only an SM2 key set
        // throws the key-type error.
        if ((cipherType == CIPHER_RSA) != (rsaKey != null)) {
            throw new CodeException(ERROR_KEY_TYPE, "public key does not match the cipher type");
        }
    }

    private String plainText() {
        StringBuilder builder = new StringBuilder();
        for (int value : characters) {
            // Undoes the XOR to recover each code point.
            builder.appendCodePoint(value ^ mask);
        }
        return builder.toString();
    }

    private byte[] hash(byte[] data) {
        // The digest follows the cipher type, so session keys and hashed values change with
        // setCipherType.
        Digest digest = cipherType == CIPHER_RSA ? new SHA256Digest() : new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // The result holds a's bytes followed by b's.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] newClientRandom() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
