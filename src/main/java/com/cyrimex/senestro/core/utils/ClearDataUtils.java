/*
 * Recursively deletes the app's external files directory, its internal files directory or its
 * whole package data directory, depth first through deleteFiles; exceptions are caught and printed
 * rather than thrown.
 */
package com.cyrimex.senestro.core.utils;

import android.content.Context;

import java.io.File;
import java.util.Objects;

public class ClearDataUtils {

    private final Context m_context;

    public ClearDataUtils(Context context) {
        m_context = context;
    }

    public void clearExternalData() {
        try {
            // getExternalFilesDir(null) returns null when external storage is unavailable, and the
            // NullPointerException that deleteFiles then raises is caught below.
            deleteFiles(m_context.getExternalFilesDir(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearInternalData(boolean deletePackageDataDirectory) {
        try {
            // When deletePackageDataDirectory is true, the target is the package data directory
            // from ApplicationInfo rather than only getFilesDir().
            deleteFiles(deletePackageDataDirectory ? new File(m_context.getApplicationInfo().dataDir) : m_context.getFilesDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteFiles(File file) {
        if (file.isDirectory()) {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                deleteFiles(child);
            }
        }
        file.delete();
    }
}
