package com.mivonor.config;

import android.content.Context;
import android.content.pm.PackageManager;

public class Version {
    /**
     * The installed version code, or 0 when the package cannot be read.
     */
    public static int getVersionInt(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
