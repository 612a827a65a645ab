/*
 * Runs DESede or DES in ECB mode with PKCS5 padding over raw bytes. Every public method funnels
 * into doFinal, which builds the key through SecretKeyFactory and returns null on any failure.
 */
package cn.valbetor.tiny.encryption;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede, 24-byte key) and DES (first 8 bytes of the key), ECB with PKCS5 padding. Failures
 * give null.
 */
public class ThreeDes {

	private static final String ALGORITHM = "DESede";

	public static byte[] encryptMode(byte[] key, byte[] src) {
		return encryptMode(key, src, ALGORITHM);
	}

	public static byte[] encryptMode(byte[] key, byte[] src, String algorithm) {
		return doFinal(Cipher.ENCRYPT_MODE, key, src, algorithm);
	}

	public static byte[] decryptMode(byte[] key, byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, key, src, ALGORITHM);
	}

	private static byte[] doFinal(int mode, byte[] key, byte[] src, String algorithm) {
		try {
			// Only the name "DES" (in any case) uses DESKeySpec, which reads the first 8 key
			// bytes. Every other name builds a DESedeKeySpec, which needs at least 24 bytes or
			// throws, and then doFinal gives null.
			KeySpec spec = "DES".equalsIgnoreCase(algorithm) ? new DESKeySpec(key) : new DESedeKeySpec(key);
			SecretKey secretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
			cipher.init(mode, secretKey);
			return cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
