/*
 * Loads the native "vpn" library when the class is initialized, then hands system setup and
 * name/value configuration to native methods in Impl.
 */
package com.ralrotec.android;

public class SysInit {

    static {
        System.loadLibrary("vpn");
    }

    public static void initSystem() {
        SysInit.Impl.sysInit();
    }

    public static void setSysConfig(String var, String val) {
        SysInit.Impl.setSysConf(var, val);
    }

    public static class Impl {

        public static native void sysInit();

        public static native void setSysConf(String var, String val);

    }
}
