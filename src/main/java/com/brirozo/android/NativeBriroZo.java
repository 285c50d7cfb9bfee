/*
 * Binds JNI methods from the brirozo_native library, loaded when the class initialises. The view
 * calls nativeInit once, then ticks, reads frame, text, pack and audio data, and sets button
 * states.
 */
package com.brirozo.android;

import android.content.res.AssetManager;

final class NativeBriroZo {
    static {
        System.loadLibrary("brirozo_native");
    }

    private NativeBriroZo() {
    }

    static native void nativeInit(AssetManager assetManager, String saveDir);

    static native void nativeSetButton(int button, boolean down);

    static native void nativeTick();

    static native float[] nativeGetFrame();

    static native String[] nativeGetTextFrame();

    static native int[] nativeGetAudioEvents();

    static native int nativeGetPackCount();

    static native String[] nativeGetPackPaths();
}
