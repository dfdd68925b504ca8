/*
 * Stand-in for the permissions library's transparent activity (see Permissions.java): asks the
 * system for the permissions it is given and reports the answer to the waiting handler.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 6739;
    static PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        // Unlike the library's activity, which can first show the rationale in a dialog, this stub
        // asks the system at once; check() never passes the rationale here.
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        finish();
        if (handler == null) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> justBlocked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    justBlocked.add(permissions[i]);
                }
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else if (!justBlocked.isEmpty()) {
            handler.onJustBlocked(this, justBlocked, denied);
        } else {
            handler.onDenied(this, denied);
        }
    }
}
