/*
 * Wraps an Android started service that logs its lifecycle and stays sticky, plus helpers that
 * start, stop or query it through StaticMiscUtils. The helpers act only on an instance built with
 * a Context. On the instance the system creates through the no-argument constructor the context is
 * null, so they return false or do nothing.
 */
package com.cyrimex.shibbeeplayer.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;

public class Background extends Service {
    private Context context;

    // Constructor
    public Background() {}
    public Background(Context context) {
        this.context = context;
    }

    /**
     * Returns false without any check when no Context was supplied.
     */
    public boolean isServiceRunning() {
        if (this.context != null) {
            return StaticMiscUtils.isServiceRunning(this.context, Background.class);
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
        Log.d("Background service", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
        Log.d("Background service", "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Background service", "Service started");
        if (this.context != null) {
            // Skipped on instances from the no-argument constructor, which is how the system
            // creates services.
            Toast.makeText(this.context, "Background service is started", Toast.LENGTH_SHORT).show();
        }
        // START_STICKY asks the system to recreate the service after killing it, possibly calling
        // this again with a null intent.
        return START_STICKY;
    }

    public void startService() {
        if (this.context != null) {
            // A start is sent only when the running check reports false.
            if (!StaticMiscUtils.isServiceRunning(this.context, Background.class)) {
                StaticMiscUtils.startBackgroundService(this.context, Background.class);
            }
        }
    }

    public void stopService() {
        if (this.context != null) {
            if (StaticMiscUtils.isServiceRunning(this.context, Background.class)) {
                StaticMiscUtils.stopService(this.context, Background.class);
            }
        }
    }
}
