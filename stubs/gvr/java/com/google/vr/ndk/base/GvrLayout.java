/*
 * Stand-in for the GVR SDK's GvrLayout (a device SDK that no registry serves): only what
 * GameActivity calls. Its GvrApi holds a context made by the libgvr stand-in.
 */
package com.google.vr.ndk.base;

import android.content.Context;

public class GvrLayout {
    private final GvrApi mGvrApi = new GvrApi();

    public GvrLayout(Context context) {
    }

    public GvrApi getGvrApi() {
        return mGvrApi;
    }
}
