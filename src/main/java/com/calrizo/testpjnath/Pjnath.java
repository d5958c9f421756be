/*
 * Loads the pjnath_jni native library when the class initializes and exposes three methods
 * implemented in it.
 */
package com.calrizo.testpjnath;

import android.util.Log;

public class Pjnath {
    
    static {
        try {
            System.loadLibrary("pjnath_jni");
        }
        catch (UnsatisfiedLinkError e) {
            // The failure is only logged, so calling any native method afterwards throws
            // UnsatisfiedLinkError.
            Log.d("FFMpeg", "Couldn't load  pjnath lib");
        }
    }

    public native void init();
    public native boolean isRunning();
    public native int check_nat_type();
}
