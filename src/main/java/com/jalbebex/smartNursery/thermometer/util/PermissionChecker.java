/*
 * Reports whether runtime permissions are denied for the held context, using the support library's
 * ContextCompat check.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Stops at the first denied permission; with no arguments it returns false.
     */
    public boolean isAnyPermissionDenied(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPermissionDenied(String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }
}
