/*
 * Runs an Android service that, from Android O on, creates its notification channel and promotes
 * itself to the foreground with a notification. Below O it only logs its lifecycle and stays
 * sticky. Start, stop and running checks go through StaticMiscUtils and need an instance built
 * with a Context. On the instance the system creates through the no-argument constructor, they
 * return false or do nothing. onDestroy removes the foreground notification.
 */
package com.cyrimex.shibbeeplayer.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.cyrimex.senestro.core.utils.NotificationUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.shibbeeplayer.app.R;

public class Foreground extends Service {
    private Context context;
    private boolean usingAppLatestVersion = false;

    // Constructor
    public Foreground() {}
    public Foreground(Context context) {
        this.context = context;
    }

    /**
     * Returns false without any check when no Context was supplied.
     */
    public boolean isServiceRunning() {
        if (this.context != null) {
            return StaticMiscUtils.isServiceRunning(this.context, Foreground.class);
        }
        return false;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Foreground.class.getSimpleName(), "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Foreground.class.getSimpleName(), "Service destroyed");
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Foreground.class.getSimpleName(), "Service started");
        // Uses the application context, since the context field is null on system-created
        // instances.
        NotificationUtils notificationUtils = new NotificationUtils(this.getApplicationContext());
        // Below Android O startForeground is never called and the service runs as an ordinary
        // started service. From O the channel is made here when Main has not made it yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationUtils.createNotificationChannel("notification.channel", "Notification Channel", "The application's notification channel.", true, true, true);
            // startForeground runs only if the channel now exists, so the id string must match
            // across these calls.
            if (notificationUtils.notificationChannelExists("notification.channel")) {
                Notification notification = notificationUtils.buildNotification("notification.channel", "Foreground service", "The foreground service has started and running...", false, true, true, "#000000", R.drawable.app_icon);
                // 100 is the notification id, and a foreground notification id must not be zero.
                startForeground(100, notification);
            }
        }
        return START_STICKY;
    }

    public void startService() {
        if (this.context != null) {
            if (!StaticMiscUtils.isServiceRunning(this.context, Foreground.class)) {
                StaticMiscUtils.startForegroundService(this.context, Foreground.class);
            }
        }
    }

    public void stopService() {
        if (this.context != null) {
            if (StaticMiscUtils.isServiceRunning(this.context, Foreground.class)) {
                StaticMiscUtils.stopService(this.context, Foreground.class);
            }
        }
    }
}
