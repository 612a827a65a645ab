/*
 * Encrypts and decrypts UTF-8 text with AES, returning or reading Base64 text. The CBC methods
 * take the caller's key and either a given IV or the shared static IV. The GCM methods make a
 * fresh random nonce for each call and store it in front of the cipher text. The static key and IV
 * are fetched lazily from JNICall for appType, so setAppType has to run before their first use to
 * affect them. Each cipher method catches its exceptions and returns an empty string.
 */
package cn.valbetor.tiny.encryption;

import cn.valbetor.tiny.JNICall;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on UTF-8 text with Base64 cipher text. Holds the session key and IV used for HTTP bodies;
 * until they are set they come from the native defaults for the app type. Failures give "".
 */
public class AesCipher {

	private static final String CBC = "AES/CBC/PKCS5Padding";
	private static final String GCM = "AES/GCM/NoPadding";
	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_BITS = 128;

	/**
	 * Read only while key or iv is still null, so changing it after they are loaded does not alter
	 * them.
	 */
	private static int appType;
	private static byte[] key;
	private static byte[] iv;

	public static void setAppType(int type) {
		appType = type;
	}

	public static synchronized byte[] getKey() {
		if (key == null) {
			try {
				key = JNICall.getAESDefaultKey(appType);
			} catch (Throwable e) {
				// native library not loaded
				e.printStackTrace();
			}
		}
		// If the native call threw or gave null, key stays null and the next call retries the
		// lookup.
		return key != null ? key : new byte[0];
	}

	public static synchronized byte[] getIv() {
		if (iv == null) {
			try {
				iv = JNICall.getAESDefaultIv(appType);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return iv != null ? iv : new byte[0];
	}

	public static synchronized void setKey(byte[] newKey) {
		key = newKey;
	}

	public static synchronized void setIv(byte[] newIv) {
		iv = newIv;
	}

	public static String encrypt(String plain, byte[] key) {
		return encrypt(plain, key, getIv());
	}

	public static String decrypt(String data, byte[] key) {
		return decrypt(data, key, getIv());
	}

	public static String encrypt(String plain, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(CBC);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return Base64.encode(cipher.doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String decrypt(String data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(CBC);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new String(cipher.doFinal(Base64.decode(data)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** AES-GCM with a random 12-byte IV put in front of the cipher text. */
	public static String gcmEncrypt(String plain, byte[] key) {
		try {
			byte[] nonce = new byte[GCM_IV_LENGTH];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(GCM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
			byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
			// The result is the 12-byte nonce followed by the cipher text with its 16-byte tag;
			// for example, 5 plain bytes give 12 + 5 + 16 = 33 bytes before Base64.
			byte[] out = new byte[nonce.length + sealed.length];
			System.arraycopy(nonce, 0, out, 0, nonce.length);
			System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
			return Base64.encode(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String gcmDecrypt(String data, byte[] key) {
		try {
			byte[] all = Base64.decode(data);
			Cipher cipher = Cipher.getInstance(GCM);
			// Reads the nonce from the first 12 decoded bytes and decrypts the rest; a failed tag
			// check throws, so the method returns "".
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, all, 0, GCM_IV_LENGTH));
			return new String(cipher.doFinal(all, GCM_IV_LENGTH, all.length - GCM_IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
