package cn.valbetor.tiny.encryption;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * SHA1WithRSA signatures with Base64 keys and signatures.
 */
public class SignatureVerifier {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

	/** Signs data with a Base64 PKCS#8 private key; null on failure. */
	public static String sign(String data, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM)
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(key);
			signature.update(data.getBytes("UTF-8"));
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Checks a Base64 signature of data against a Base64 X.509 public key. */
	public static boolean verify(String data, String publicKey, String sign) throws Exception {
		PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey)));
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(key);
		signature.update(data.getBytes("UTF-8"));
		return signature.verify(Base64.decode(sign));
	}
}
