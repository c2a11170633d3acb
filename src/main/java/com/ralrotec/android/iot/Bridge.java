/*
 * Wraps a native bridge object that is known only through the long handle made in the constructor
 * and released when the object is finalized. Each instance method passes that handle to the
 * matching native method in Impl and turns its status into an IotException on failure. Commands
 * treat any non-zero result as failure, the boolean queries map 0 and 1 to false and true and
 * reject anything else, and the counters reject negative values. start also needs a TLSContext,
 * which supplies its own native handle, and a socket descriptor. DNS and local address values
 * cross the native boundary as raw address bytes, wrapped in or taken from InetAddress.
 */
package com.ralrotec.android.iot;

import file.header.FileHeader;
import app.core.iot.bridge.IotException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Bridge {
    // Native handle of the bridge instance.
    public long handle;

    public Bridge() {
        this.handle = 0;
        this.handle = Impl.createHandle();
    }

    @Override
    public void finalize() {
        // Finalization runs on the garbage collector's schedule, so the native object can outlive
        // its last use by an unpredictable amount of time.
        Impl.destroyHandle(this.handle);
    }

    public void start(TLSContext cx, int socket) throws IotException {
        // The TLS context is passed only as its native handle, so cx must not be null and must
        // stay reachable while the bridge uses it.
        if (0 != Impl.start(this.handle, cx.handle, socket)) {
            throw new IotException("Impl.start()");
        }
    }

    public void setIoWake() throws IotException {
        if (0 != Impl.setIoWake(this.handle)) {
            throw new IotException("Impl.setIoWake()");
        }
    }

    public void clearIoWake() throws IotException {
        if (0 != Impl.clearIoWake(this.handle)) {
            throw new IotException("Impl.clearIoWake()");
        }
    }

    public boolean isIoWakeSet() throws IotException {
        int res = Impl.isSetIoWake(this.handle);
        // The native call returns a tri-state value: 0 means not set, 1 means set, and any other
        // value is an error.
        switch (res) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IotException("Impl.isSetIoWake()");
        }
    }

    public void setSecondaryDns(InetAddress dns) throws IotException {
        // getAddress yields 4 bytes for IPv4 or 16 for IPv6, and the native side gets those raw
        // bytes with no length marker other than the array size.
        if (0 != Impl.setIpcpSecondaryDns(this.handle, dns.getAddress())) {
            throw new IotException("Impl.setIpcpSecondaryDns()");
        }
    }

    public void setTun(int tun) throws IotException {
        if (0 != Impl.setT(this.handle, tun)) {
            throw new IotException("Impl.setT()");
        }
    }

    public void setCredentials(String username, String password) throws IotException {
        // getBytes encodes with the platform default charset and adds no terminator, so the native
        // side gets exactly the encoded bytes.
        if (0 != Impl.setCredentials(this.handle, username.getBytes(), password.getBytes())) {
            throw new IotException("Impl.setCredentials()");
        }
    }

    public boolean isServerTrusted(String hash) throws IotException {
        // The hash string is encoded the same way as the credentials, and the result follows the
        // same 0/1/other mapping as isIoWakeSet.
        switch (Impl.isServerTrusted(this.handle, hash.getBytes())) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                throw new IotException("Impl.isServerTrusted()");
        }
    }

    public void runIo() throws IotException {
        // Passes -1 as the second argument to the native io call and treats any non-zero result as
        // failure.
        if (0 != Impl.io(this.handle, -1)) {
            throw new IotException("Impl.io()");
        }
    }

    public void continueState() throws IotException {
        if (0 != Impl.stateContinue(this.handle)) {
            throw new IotException("Impl.stateContinue()");
        }
    }

    public void exit() throws IotException {
        if (0 != Impl.exit(this.handle)) {
            throw new IotException("Impl.exit()");
        }
    }

    public void shutdown() throws IotException {
        if (0 != Impl.shutdown(this.handle)) {
            throw new IotException("Impl.shutdown()");
        }
    }

    public int getState() {
        // Unlike the other getters, the state is returned unchecked, so callers receive native
        // error values as-is.
        return Impl.getState(this.handle);
    }

    public FileHeader getIotInfo() {
        // The native bytes are handed directly to FileHeader, which does the parsing.
        return new FileHeader(Impl.getIotInfo(this.handle));
    }

    public int getExit() throws IotException {
        int x = Impl.getExit(this.handle);
        // Only negative values count as errors, so 0 is a valid exit value.
        if (x < 0) {
            throw new IotException("Impl.getExit()");
        }
        return x;
    }

    public int getHoldQLength() throws IotException {
        int length = Impl.getHoldQLength(this.handle);
        if (length < 0) {
            throw new IotException("Impl.getHoldQLength()");
        }
        return length;
    }

    public InetAddress getLocalAddress() throws UnknownHostException {
        // InetAddress.getByAddress throws UnknownHostException when the returned array is not 4 or
        // 16 bytes long.
        return InetAddress.getByAddress(Impl.getIpcpLocal(this.handle));
    }

    public InetAddress getPrimaryDns() throws UnknownHostException {
        return InetAddress.getByAddress(Impl.getIpcpPrimaryDns(this.handle));
    }




    /**
     * Static native entry points; every method that takes a handle expects the value from
     * createHandle, not one from TLSContext.
     */
    public static class Impl {

        public static native long createHandle();
        public static native void destroyHandle(long handle);

        public static native int start(long handle, long ctx, int socket);

        public static native int setIoWake(long handle);

        public static native int setT(long handle, int t);

        public static native int setCredentials(long handle, byte[] user, byte[] password);


        public static native int setIpcpSecondaryDns(long handle, byte[] addr);

        public static native int clearIoWake(long handle);

        public static native int isSetIoWake(long handle);

        public static native int isServerTrusted(long handle, byte[] hash);

        public static native int io(long handle, int T);

        public static native int stateContinue(long handle);


        public static native int exit(long handle);

        public static native int shutdown(long handle);

        public static native int getState(long handle);

        public static native byte[] getIotInfo(long handle);

        public static native int getExit(long handle);

        public static native int getHoldQLength(long handle);

        public static native byte[] getIpcpLocal(long handle);

        public static native byte[] getIpcpPrimaryDns(long handle);

    }
}
