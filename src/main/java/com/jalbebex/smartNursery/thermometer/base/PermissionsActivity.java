/*
 * Requests coarse location and external storage write once the content view exists, and shows a
 * warning dialog when the result reports any denial. The grant state lives in permissionsGranted.
 * checkPermissions sets it, and onRequestPermissionsResult updates it for request code 0.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.jalbebex.smartNursery.thermometer.util.PermissionChecker;
import com.jalbebex.smartnursery.R;

public abstract class PermissionsActivity extends BluetoothListenerActivity {

    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PermissionChecker permissionChecker;

    private boolean permissionsGranted = false;

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();
        permissionChecker = new PermissionChecker(this);
        permissionsGranted = checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 0 is handled, since that is the code checkPermissions uses for its request.
        if (requestCode == 0) {
            // An empty result counts as denied. Otherwise a single non-granted entry is enough:
            // location granted and storage denied gives false.
            if (grantResults.length > 0) {
                permissionsGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }
            } else {
                permissionsGranted = false;
            }

            if (!permissionsGranted) {
                showPermissionDeniedDialog();
            }
        }
    }

    private boolean checkPermissions() {
        boolean permissionsGranted = false;
        // Returns false while a request is pending. The outcome then arrives in
        // onRequestPermissionsResult.
        if (permissionChecker.isAnyPermissionDenied(REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this,
                    REQUIRED_PERMISSIONS, 0);
        } else {
            permissionsGranted = true;
        }
        return permissionsGranted;
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.permission_not_granted))
                .setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

}
