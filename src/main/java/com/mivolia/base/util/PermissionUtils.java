/*
 * Checks whether a named permission is granted to this app's own package, using the package
 * manager.
 */
package com.mivolia.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * 判断应用是否具有某权限
     * 
     * @param context
     * @param name 权限名
     */
    public static boolean hasPermission(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        // Any result other than PERMISSION_GRANTED counts as not held.
        return (packageManager.checkPermission(name, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }
}
