/*
 * Stand-in for the GVR SDK's AndroidCompat: sustained performance goes to the window; this
 * device has no VR mode service, so VR mode is never enabled.
 */
package com.google.vr.ndk.base;

import android.app.Activity;

public class AndroidCompat {
    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        activity.getWindow().setSustainedPerformanceMode(enabled);
    }

    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        return false;
    }
}
