/*
 * Sets up app-wide state once per process start: it creates an in-app update manager kept in a
 * public field and registers lifecycle callbacks that then observe every activity.
 */
package com.cyrimex.shibbeeplayer.app;

import android.app.Application;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import lifecycle.AppLifecycleCallbacks;

public class MYApplication extends Application{

    public AppUpdateManager appUpdateManager;
    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onCreate() {

        super.onCreate();

        appUpdateManager = AppUpdateManagerFactory.create(this);
        
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());

    }
}
