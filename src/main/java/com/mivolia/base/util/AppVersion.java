/*
 * Reads the running app's versionName from the package manager, returning null when the context is
 * null or the lookup throws.
 */
package com.mivolia.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

    /**
     * 获取应用版本号, 如：1.1.0
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        if (null != context) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            try {
                // Flags 0 asks for no extra package details, since only versionName is read.
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (Exception e) {
            }
        }
        return versionName;
    }
}
