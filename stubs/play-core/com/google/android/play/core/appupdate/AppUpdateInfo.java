// Stand-in for Play Core's in-app update API: see AppUpdateManager.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availableVersionCode;

    AppUpdateInfo(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    /**
     * Ignores appUpdateType, unlike Play Core, which answers per update type.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public int updateAvailability() {
        return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }
}
