// Stand-in for Play Core's in-app update API: see appupdate.AppUpdateManager.
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
