/*
 * Static helpers for video frames, random text, display size, file names and extensions, mime
 * types, network and service state, directory listings, size formatting, ripple clicks, a chained
 * crash handler and JSON checks. The methods are independent of each other. The only shared state
 * is the flag that keeps the crash handler from being installed twice. listDir relies on
 * FileInfoUtils for both the entries and their order.
 */
package com.cyrimex.senestro.core.utils.statics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cyrimex.senestro.core.classes.statics.StaticLogClass;
import com.cyrimex.senestro.core.utils.FileInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class StaticMiscUtils {

    /**
     * Set by the first call that installs the handler and never cleared.
     */
    private static boolean uncaughtExceptionHandlerSet = false;

    /**
     * A click callback for setOnClickWithRippleEffect.
     */
    public interface OnClickCallback extends View.OnClickListener {
    }

    /**
     * The video frame at positionMs, or null when the file can't be read.
     */
    public static Bitmap extractVideoFrame(String path, int positionMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, and the long multiply avoids int overflow:
            // 3,000,000 ms becomes 3,000,000,000 microseconds, past the int range. Its default
            // option returns a key frame near that time, not always the exact frame.
            return retriever.getFrameAtTime(positionMs * 1000L);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on success and on failure alike.
                retriever.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Letters and digits, chosen at random.
     */
    public static String generateRandomText(int length) {
        // There are 62 characters, each picked with equal chance. A length of 0 gives "", and a
        // negative length throws from StringBuilder.
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }
        return builder.toString();
    }

    public static int getDisplayHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The text after the last dot of the file name, with its case kept; "" when there is none.
     */
    public static String getFileExtension(String path) {
        String name = getFileLastSegment(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 means a leading dot does not start an extension. "movie.tar.gz" gives "gz",
        // ".nomedia" gives "", and "a." gives "" because nothing follows the dot.
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The extension of the content's display name, or of the uri's last segment when the content
     * has no name.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        // A uri the resolver can't query either throws or returns no row; in both cases the last
        // path segment stays as the name.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return getFileExtension(name == null ? "" : name);
    }

    public static String getFileLastSegment(String path) {
        return new File(path).getName();
    }

    /**
     * The mime type of an extension, "application/octet-stream" when it is unknown.
     */
    public static String getMimeFromFileExtension(String extension) {
        // The lookup works on file names, so a placeholder name ending in the extension is built.
        String mime = URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
        return mime != null ? mime : "application/octet-stream";
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // On recent Android versions the system lists only the caller's own services, so only
            // this app's services can be found.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                // Matched by fully qualified class name.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each entry of the directory as a map of "absolutePath" and "size" (its length in bytes),
     * directories first, then names case-insensitively. When recursive, the entries of each
     * sub-directory follow it.
     */
    public static ArrayList<HashMap<String, Object>> listDir(File directory, boolean recursive) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, and the result is then
        // empty.
        if (files == null) {
            return list;
        }
        ArrayList<FileInfoUtils> infos = new ArrayList<>();
        for (File file : files) {
            infos.add(new FileInfoUtils(file.getAbsolutePath()));
        }
        infos.sort(new FileInfoUtils.FileInfoUtilsComparator());
        for (FileInfoUtils info : infos) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("absolutePath", info.getFilePath());
            map.put("size", info.getSize());
            list.add(map);
            if (recursive && info.validDirectory()) {
                // A sub-directory's own listing is inserted right after its entry, so the order
                // runs /a, /a/x, /a/y, /b, keeping each tree together.
                list.addAll(listDir(info.getFile(), true));
            }
        }
        return list;
    }

    /**
     * Sizes in 1024 steps with at most one decimal, e.g. 1536 gives "1.5 KB".
     */
    public static String readableSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Negative sizes read as 0 B. The loop stops at TB, so larger sizes stay in TB: 1024 TB
        // prints as "1,024 TB".
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Grouping and decimal marks follow the default locale. For example, 1048576 gives "1 MB",
        // and 1023 gives "1,023 B" where the comma is the grouping mark.
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    public static String readableSize(String path) {
        // File.length is 0 for a missing file, which prints as "0 B".
        return readableSize(new File(path).length());
    }

    /**
     * The name without the text from its last dot on.
     */
    public static String removeFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // The same dot > 0 rule as getFileExtension applies: "a.b.c" gives "a.b", and ".nomedia"
        // comes back whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Makes the view clickable with a ripple of rippleColor over its background, clipped to
     * rounded corners of cornerRadius pixels.
     */
    public static void setOnClickWithRippleEffect(View view, int rippleColor, int cornerRadius, OnClickCallback callback) {
        GradientDrawable mask = new GradientDrawable();
        // Only the mask's shape matters, not its color; it limits the ripple to the rounded
        // rectangle.
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(cornerRadius);
        // The old background becomes the ripple's content layer, so it still shows beneath the
        // ripple.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), view.getBackground(), mask));
        view.setOnClickListener(callback);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Logs every uncaught exception through StaticLogClass, then hands it to the handler that was
     * set before. Only the first call installs it.
     */
    public static void setThreadDefaultUncaughtExceptionHandler() {
        if (uncaughtExceptionHandlerSet) {
            return;
        }
        uncaughtExceptionHandlerSet = true;
        // The earlier handler is kept so the platform's normal crash handling still runs after the
        // logging.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // getMessage can be null, and it is passed on as it is.
            StaticLogClass.error(throwable.getMessage(), throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    public static void startBackgroundService(Context context, Class<?> serviceClass) {
        // Plain startService; on recent Android versions this throws when the app is in the
        // background.
        context.startService(new Intent(context, serviceClass));
    }

    public static void startForegroundService(Context context, Class<?> serviceClass) {
        // When this goes through the platform's startForegroundService, the started service must
        // call startForeground within a few seconds, or the system stops it.
        ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
    }

    public static void stopService(Context context, Class<?> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }

    /**
     * True for a JSON object or array.
     */
    public static boolean validJson(String text) {
        try {
            // Tries an object first and an array second. A bare number or string, such as "42",
            // fails both and gives false.
            new JSONObject(text);
            return true;
        } catch (Throwable e) {
            try {
                new JSONArray(text);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
