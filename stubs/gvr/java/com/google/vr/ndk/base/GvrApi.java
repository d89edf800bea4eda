/*
 * Stand-in for the GVR SDK's GvrApi: the native gvr_context comes from the libgvr stand-in
 * (stubs/gvr/native), which the app loads as "gvr" before it makes a GvrLayout.
 */
package com.google.vr.ndk.base;

public class GvrApi {
    private final long mNativeGvrContext = nativeCreateContext();

    public long getNativeGvrContext() {
        return mNativeGvrContext;
    }

    private static native long nativeCreateContext();
}
