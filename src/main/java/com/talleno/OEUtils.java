/*
 * Declares three native entry points into the talleno-core library, which the static block loads
 * once when the class initialises; a missing library is only logged, so later native calls fail
 * instead.
 */
package com.talleno;

import android.util.Log;

public class OEUtils {

    static {
        try {
            System.loadLibrary("talleno-core");
        } catch (UnsatisfiedLinkError e) {
            Log.d("Talleno", "talleno-core library not found!");
        }
    }

    /** 初始化solt */
    public static native boolean initSolt(byte solt);

    /** 对data加密，返回加密之后的数据 */
    public static native byte[] encrypto(byte[] data);

    public static native void clean();

}
