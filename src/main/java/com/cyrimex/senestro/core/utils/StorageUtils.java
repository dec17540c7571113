/*
 * Returns the absolute paths of the app's private cache and files directories, for the context it
 * was given.
 */
package com.cyrimex.senestro.core.utils;

import android.content.Context;

/**
 * Paths of the app's own private directories.
 */
public class StorageUtils {

    private final Context m_context;

    public StorageUtils(Context context) {
        m_context = context;
    }

    public String getInternalApplicationCacheDirectory() {
        // The system may clear this directory when storage runs low, unlike the files directory.
        return m_context.getCacheDir().getAbsolutePath();
    }

    public String getInternalApplicationFilesDirectory() {
        return m_context.getFilesDir().getAbsolutePath();
    }
}
