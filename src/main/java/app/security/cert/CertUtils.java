package app.security.cert;

import com.ralrotec.android.CertUtils.Impl;

/**
 * Certificate work for the client certificate, through the native helpers. Keys, requests,
 * PKCS#7 and PKCS#12 data are DER bytes.
 */
public class CertUtils {

	public static byte[] generatePrivateKey(int keySize) {
		return Impl.generateKeyPair(keySize);
	}

	public static byte[] generateCsr(byte[] key, String cn, String o, String ou) {
		String subject = "CN=" + cn + ",O=" + o + ",OU=" + ou;
		return Impl.getPKCS10("SHA256".getBytes(), subject.getBytes(), key, null);
	}

	public static byte[] generateRandomBytes(int count) {
		return Impl.generateRandomBytes(count);
	}

	public static byte[] createPkcs12(byte[] key, byte[] pkcs7, byte[] password) {
		return Impl.getPKCS12(pkcs7, password, key);
	}
}
