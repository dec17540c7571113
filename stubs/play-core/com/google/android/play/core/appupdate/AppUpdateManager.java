// Stand-in for Play Core's in-app update API (its 1.x API is not served by any registry): it asks
// no store. It answers "no update available" unless a test's own call to setUpdateAvailable
// offers an update.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static int availableVersionCode = 0;

    AppUpdateManager() {
    }

    /**
     * For tests only: the version code that an update offers, 0 for none.
     */
    public static void setUpdateAvailable(int versionCode) {
        availableVersionCode = versionCode;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(availableVersionCode));
    }

    /**
     * Opens the app's store page for result, where the immediate update flow would run.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Ignores appUpdateInfo and appUpdateType and always returns true, whereas Play Core runs
        // the requested update flow.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}
