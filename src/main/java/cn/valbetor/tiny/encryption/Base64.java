/*
 * Wraps android.util.Base64: encoding emits a single line with no breaks, and decoding uses the
 * DEFAULT flags.
 */
package cn.valbetor.tiny.encryption;

/**
 * Standard Base64 (padded, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
