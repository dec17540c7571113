/*
 * Removes this app from the recents list by finishing every AppTask the ActivityManager reports;
 * any exception is caught and printed.
 */
package com.cyrimex.senestro.core.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ClearRecentUtils {

    private final Context m_context;

    public ClearRecentUtils(Context context) {
        m_context = context;
    }

    public void clearAppFromRecent() {
        try {
            ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // getAppTasks lists only tasks owned by the calling app, so other apps' entries
                // are left alone.
                for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                    task.finishAndRemoveTask();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
