/*
 * Declares native methods, implemented outside Java, through which app.security.cert.CertUtils
 * makes key pairs, PKCS#10 requests, random bytes and PKCS#12 bundles.
 */
package com.ralrotec.android;

public class CertUtils {

    public static class Impl {
        public static native byte[] getPKCS10(byte[] alg, byte[] name, byte[] subjectKey, byte[] attrs);
        public static native byte[] generateKeyPair(int alg);
        public static native byte[] generateRandomBytes(int nbytes);
        public static native byte[] getPKCS12(byte[] pkcs7, byte[] password, byte[] subjectKey);
    }
}
