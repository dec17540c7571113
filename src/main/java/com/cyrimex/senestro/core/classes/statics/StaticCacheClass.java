/*
 * Stores and looks up cached string values in a SharedPreferences file, under keys built from a
 * category and a path, so one path can hold several kinds of cached value.
 */
package com.cyrimex.senestro.core.classes.statics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cached values kept in the given SharedPreferences, one for each (directory, path) pair. The
 * directory names the kind of value, such as "size" or "dirFilesCount".
 */
public class StaticCacheClass {

    /**
     * For example, directory "size" and path "/sdcard/Movies" give the key "size:/sdcard/Movies".
     */
    private static String key(String directory, String path) {
        return directory + ":" + path;
    }

    public static void deleteCacheInSharedPreference(Context context, SharedPreferences storage, String directory, String path) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the change.
        storage.edit().remove(key(directory, path)).apply();
    }

    /**
     * Null when nothing is cached for the pair.
     */
    public static String getCacheInSharedPreference(Context context, SharedPreferences storage, String directory, String path) {
        return storage.getString(key(directory, path), null);
    }

    public static boolean isCacheInSharedPreference(Context context, SharedPreferences storage, String directory, String path) {
        return storage.contains(key(directory, path));
    }

    public static void saveCacheInSharedPreference(Context context, SharedPreferences storage, String directory, String path, String value) {
        storage.edit().putString(key(directory, path), value).apply();
    }
}
