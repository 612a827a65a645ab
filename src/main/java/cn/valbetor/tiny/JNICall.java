/*
 * Exposes static native methods implemented in the tinyLib library, which the static initializer
 * loads when the class is first used. Every result comes from native code, and if the library
 * cannot be loaded that first use fails with UnsatisfiedLinkError.
 */
package cn.valbetor.tiny;

import android.content.Context;

/**
 * jni调用
 */


public class JNICall {

    static {
        // The name is given without prefix or extension; Android resolves it to libtinyLib.so.
        System.loadLibrary("tinyLib");
    }

    ///////////API判断模块/////////////

    public static native boolean getAuthJinGU(Context con);

    public static native boolean getAuthPHP(Context con);

    ///////////字符串key////////////

    public static native String getTinyKey();

    public static native String getSignKey();

    public static native String get3DES();

    public static native String getKeyUrlPath();

    ///////////AES默认key/////////////

    //获取AES默认KeyIv
    public static native byte[] getAESDefaultIv(int keyLength);

    //获取AES默认Key
    public static native byte[] getAESDefaultKey(int keyLength);

    public static native String getDefaultKey(int keyLength);

}
