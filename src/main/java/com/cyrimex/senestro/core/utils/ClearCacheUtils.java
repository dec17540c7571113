/*
 * Recursively deletes the app's external or internal cache directory, depth first, including the
 * directory itself; any failure, including a null directory, is caught and printed rather than
 * thrown.
 */
package com.cyrimex.senestro.core.utils;

import android.content.Context;

import java.io.File;
import java.util.Objects;

public class ClearCacheUtils {

    private final Context m_context;

    public ClearCacheUtils(Context context) {
        m_context = context;
    }

    public void clearExternalCache() {
        try {
            deleteFiles(m_context.getExternalCacheDir());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void clearInternalCache() {
        try {
            deleteFiles(m_context.getCacheDir());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Children go before their parent because File.delete removes only empty directories; if
     * listFiles returns null, requireNonNull throws and the rest of the walk is abandoned.
     */
    private void deleteFiles(File file) {
        if (file.isDirectory()) {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                deleteFiles(child);
            }
        }
        file.delete();
    }
}
