/*
 * Writes the given bytes to the debug log under the tag "AS", decoded with the platform default
 * charset.
 */
package com.ralrotec.android;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class Debug {

    public static void debug(byte[] buffer) {
        Log.d("AS", new String(buffer));
    }
}
