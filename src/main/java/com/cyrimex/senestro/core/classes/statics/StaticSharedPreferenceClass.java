package com.cyrimex.senestro.core.classes.statics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All callers share one private file named "cache", so keys must not collide across features.
 */
public class StaticSharedPreferenceClass {

    /**
     * Retrieves the cache shared preferences.
     *
     * @param context The context for accessing shared preferences.
     * @return The SharedPreferences instance for the cache.
     */
    public static SharedPreferences getCache(Context context) {
        // Get shared preferences named "cache" in private mode.
        return context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

}
