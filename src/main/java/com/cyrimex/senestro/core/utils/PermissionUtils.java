/*
 * Groups runtime permissions into two fixed sets and answers whether any permission in a set is
 * still missing, both before and after asking. A caller checks with one of the NotGranted methods,
 * requests the same set with a request code, and passes the results it gets back to
 * isPermissionResultsGranted.
 */
package com.cyrimex.senestro.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the storage and phone-state permissions. Results arrive in the activity's
 * onRequestPermissionsResult under the given request code.
 */
public class PermissionUtils {

    /**
     * The storage check fails unless both read and write are granted.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    private final Context m_context;
    private final Activity m_activity;

    public PermissionUtils(Context context, Activity activity) {
        m_context = context;
        m_activity = activity;
    }

    /**
     * Returns true as soon as one permission in the set is missing.
     */
    private boolean isNotGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(m_context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every result is granted.
     */
    public boolean isPermissionResultsGranted(int[] grantResults) {
        // An empty array, as given when the request is interrupted, skips the loop and counts as
        // granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean readPhoneStatePermissionIsNotGranted() {
        return isNotGranted(PHONE_STATE_PERMISSIONS);
    }

    public void requestReadPhoneStatePermission(int requestCode) {
        ActivityCompat.requestPermissions(m_activity, PHONE_STATE_PERMISSIONS, requestCode);
    }

    public void requestStoragePermission(int requestCode) {
        ActivityCompat.requestPermissions(m_activity, STORAGE_PERMISSIONS, requestCode);
    }

    public boolean storagePermissionIsNotGranted() {
        return isNotGranted(STORAGE_PERMISSIONS);
    }
}
