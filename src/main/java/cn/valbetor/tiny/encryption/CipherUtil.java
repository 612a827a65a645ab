package cn.valbetor.tiny.encryption;

import android.support.v4.util.Pair;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA with Base64 keys (X.509 public, PKCS#8 private) and Base64 cipher text, worked in blocks
 * (key bytes - 11 to encrypt, key bytes to decrypt). Also keeps the AES session key of the key
 * exchange. Failures give null.
 */
public class CipherUtil {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String DEFAULT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int AES_KEY_LENGTH = 16;

	private static String aesKey;

	/** Encrypts data with a Base64 X.509 RSA public key. */
	public static String encrypt(byte[] data, String key, String... transformation) {
		try {
			Key publicKey = KeyFactory.getInstance(KEY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
			Cipher cipher = Cipher.getInstance(transformationOf(transformation));
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			int block = keyBytes(publicKey) - 11;
			return Base64.encode(inBlocks(cipher, data, block));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decrypts Base64 data with a Base64 PKCS#8 RSA private key. A key of AES length (16, 24 or
	 * 32 chars, such as the session key from getAesKey) decrypts with AES instead.
	 */
	public static String decrypt(String data, String key, String... transformation) {
		try {
			int length = key.length();
			if (length == 16 || length == 24 || length == 32) {
				Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
				return new String(cipher.doFinal(Base64.decode(data)), "UTF-8");
			}
			Key privateKey = KeyFactory.getInstance(KEY_ALGORITHM)
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key)));
			Cipher cipher = Cipher.getInstance(transformationOf(transformation));
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return new String(inBlocks(cipher, Base64.decode(data), keyBytes(privateKey)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Creates a new random AES session key. */
	public static void generateKey() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(AES_KEY_LENGTH);
		for (int i = 0; i < AES_KEY_LENGTH; i++) {
			sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
		}
		aesKey = sb.toString();
	}

	public static String getAesKey() {
		return aesKey;
	}

	/** The session key as sent to the key server: Base64 of its bytes. */
	public static String getObfuscatedKey() {
		return aesKey == null ? null : Base64.encode(aesKey.getBytes());
	}

	/** A new RSA key pair: first the Base64 X.509 public key, second the Base64 PKCS#8 private key. */
	public static Pair<String, String> generateRsaKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			generator.initialize(keySize);
			KeyPair pair = generator.generateKeyPair();
			return new Pair<>(Base64.encode(pair.getPublic().getEncoded()),
					Base64.encode(pair.getPrivate().getEncoded()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String transformationOf(String... transformation) {
		return transformation != null && transformation.length > 0 && transformation[0] != null
				? transformation[0] : DEFAULT_TRANSFORMATION;
	}

	private static int keyBytes(Key key) {
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private static byte[] inBlocks(Cipher cipher, byte[] data, int block) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
