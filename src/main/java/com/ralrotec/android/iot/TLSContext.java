/*
 * Builds a native TLS context from PKCS#12 bytes and their password, keeps its handle for
 * Bridge.start, and releases it when finalized.
 */
package com.ralrotec.android.iot;

public class TLSContext {
    public long handle;

    public TLSContext(byte[] pkcs12, byte[] password) {
        this.handle = 0;
        this.handle = Impl.createHandleFromPKCS12(pkcs12, password);
    }

    public static class Impl {

        public static native long createHandleFromPKCS12(byte[] pkcs12, byte[] password);

        public static native void destroyHandle(long handle);

    }

    @Override
    public void finalize() {
        Impl.destroyHandle(this.handle);
    }
}
