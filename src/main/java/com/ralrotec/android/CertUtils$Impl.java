package com.ralrotec.android;

/**
 * Native certificate helpers. Keys, requests and PKCS#12 data all pass as raw bytes.
 */
public class CertUtils$Impl {
    public static native byte[] getPKCS10(byte[] alg, byte[] name, byte[] subjectKey, byte[] attrs);
    public static native byte[] generateKeyPair(int alg);
    public static native byte[] generateRandomBytes(int nbytes);
    public static native byte[] getPKCS12(byte[] P10, byte[] password, byte[] subjectKey);
}
