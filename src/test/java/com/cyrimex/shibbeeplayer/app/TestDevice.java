/*
 * Helpers the tests share to prepare the Robolectric device and drive the app through it: media,
 * provider, permission and storage set-up, control of the paused main looper's clock, answering
 * permission requests, following started activities, and reading the latest toast or dialog.
 * Everything works on the one Application Robolectric builds per test and on static shadow state.
 */
package com.cyrimex.shibbeeplayer.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.PicassoProvider;

import common.AppBootstrap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The device the tests run the app on: sounds that play, one mounted storage volume, Picasso's
 * provider started as Android starts it, and the permissions granted.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static Application app() {
        // The Application Robolectric builds for the running test.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the device up and returns the root of its primary volume.
     */
    public static File setUp(boolean grantPermissions) {
        // Each test is a new process: no Watch has registered its phone-state receiver yet.
        AppBootstrap.phoneStateReceiverRegistered = false;
        // Every data source reports a 300 ms duration and no preparation delay, so media players
        // prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Creating the provider, as Android does at process start, lets Picasso find its context
        // before app code uses it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (grantPermissions) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        }
        // The root is a folder named "volume" under the app's external files dir, registered as
        // the primary, non-removable, non-emulated volume with no UUID.
        File root = new File(app().getExternalFilesDir(null), "volume");
        root.mkdirs();
        addVolume(root, "", true, false, false, null);
        return root;
    }

    public static void addVolume(File root, String description, boolean primary, boolean removable, boolean emulated, String uuid) {
        StorageManager storageManager = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        // The volume id is "volume" plus the folder name, owned by user 0 and in the mounted
        // state.
        StorageVolumeBuilder builder = new StorageVolumeBuilder("volume" + root.getName(), root, description, UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(primary).setIsRemovable(removable).setIsEmulated(emulated).setFsUuid(uuid);
        shadowOf(storageManager).addStorageVolume(builder.build());
    }

    /**
     * Moves the clock by ms and runs what falls due on the main thread.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main thread, with real waits, until the condition holds or 10 s pass.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one already true returns at once; after 10 s the
        // method returns without throwing, leaving the caller to check.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Answers the activity's pending permission request as the user would, allowing or denying
     * every permission it asks for.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request;
        do {
            // Skips other activity-for-result starts until the permission request; if none was
            // made, request becomes null and the loop throws.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting before the result is delivered lets the activity's permission checks in its
        // callback see the new state.
        if (allow) {
            shadowOf(app()).grantPermissions(permissions);
        }
        // The result intent carries the names and per-permission results under the platform's
        // extras, as the system's request screen returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * The next activity the given one started, past the system's permission requests.
     */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            // Permission requests are skipped; null is returned once no started activity is left.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    public static boolean toasted(String text) {
        // Matches toasts built on the app's custom layout by the text in its text view.
        return ShadowToast.showedCustomToast(text, R.id.custom_toast_container_text_view);
    }

    /**
     * The text of the latest toast the app showed, "" before any.
     */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.custom_toast_container_text_view)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The text of a TextView in the latest dialog, null when it has none.
     */
    public static String dialogText(int id) {
        TextView view = latestDialog() == null ? null : latestDialog().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static void click(int id) {
        latestDialog().findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
