/*
 * Builds and posts notifications and creates channels, using a Context held in a static field, so
 * each new instance replaces the context every instance uses. The expected order is
 * createNotificationChannel, then buildNotification with that channel id, then showNotification.
 * buildNotification returns null unless the channel already exists, and showNotification ignores a
 * null notification. Channels exist only from API 26, so on older versions
 * notificationChannelExists is false and nothing is built or shown.
 */
package com.cyrimex.senestro.core.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    /**
     * Shared by all instances; the most recent constructor call decides which context is used.
     */
    private static Context context;

    public NotificationUtils(Context context_) {
        NotificationUtils.context = context_;
    }

    public int HexColorToIntColor(String color_) {
        // Accepts forms like "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // otherwise, which propagates out of buildNotification.
        return Color.parseColor(color_);
    }

    public String IntColoToHexColor(int color_) {
        // toHexString drops leading zeros: 0xFFFF0000 gives "#FFFF0000", but 0x00FF0000 gives
        // "#FF0000", which parseColor reads back as opaque red.
        return "#" + Integer.toHexString(color_).toUpperCase();
    }

    public PendingIntent createIntent(Class<?> activity_) {
        Intent intent = new Intent(context, activity_);
        // NEW_TASK with CLEAR_TASK clears any existing task first, so a tap starts a fresh stack
        // with this activity at its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, calls for the same activity class share one
        // PendingIntent, and each call updates its extras.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Notification buildNotification(String channelId_, String title_, String message_, boolean autoCancel_, boolean showWhen_, boolean ongoing_, String hexColor_, int smallIcon_, PendingIntent pendingIntent_) {
        // The channel must already exist; otherwise null is returned, which on API levels below 26
        // happens on every call.
        if (notificationChannelExists(channelId_)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId_);
            builder.setContentTitle(title_);
            builder.setContentText(message_);
            builder.setAutoCancel(autoCancel_);
            builder.setSmallIcon(smallIcon_);
            builder.setContentIntent(pendingIntent_);
            builder.setShowWhen(showWhen_);
            builder.setOngoing(ongoing_);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            builder.setColor(HexColorToIntColor(hexColor_));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId_);
                // Replaces the earlier setDefaults value, adding lights to sound and vibration.
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Same as the overload above but sets no content intent, so tapping the notification launches
     * nothing.
     */
    public Notification buildNotification(String channelId_, String title_, String message_, boolean autoCancel_, boolean showWhen_, boolean ongoing_, String hexColor_, int smallIcon_) {
        if (notificationChannelExists(channelId_)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId_);
            builder.setContentTitle(title_);
            builder.setContentText(message_);
            builder.setAutoCancel(autoCancel_);
            builder.setSmallIcon(smallIcon_);
            builder.setShowWhen(showWhen_);
            builder.setOngoing(ongoing_);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            builder.setColor(HexColorToIntColor(hexColor_));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId_);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            }
            return builder.build();
        }
        return null;
    }

    public void createNotificationChannel(String id_, String name_, String description_, boolean enableLights_, boolean enableVibration_, boolean canShowBadge_) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationChannelExists(id_)) {
                // Importance is fixed at HIGH; because an existing id skips this block, later
                // calls with new arguments for that id have no effect.
                NotificationChannel channel = new NotificationChannel(id_, name_, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description_);
                channel.enableLights(enableLights_);
                // The light color is red whatever the caller passes and matters only when
                // enableLights_ is true.
                channel.setLightColor(Color.RED);
                channel.enableVibration(enableVibration_);
                channel.setShowBadge(canShowBadge_);
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    public boolean notificationChannelExists(String channelId_) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.getNotificationChannel(channelId_) != null;
        } else {
            return false;
        }
    }

    public void showNotification(Notification notification_, int notificationId_) {
        if (notification_ != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Posting again with an id that is already shown replaces that notification
                // instead of adding another.
                notificationManager.notify(notificationId_, notification_);
            }
        }
    }

    /**
     * Joins the package name and shortId_ with a dot: package "com.example.app" and "alerts" give
     * "com.example.app.alerts".
     */
    public String generateId(String shortId_) {
        return (context.getPackageName() + "." + shortId_);
    }
}
