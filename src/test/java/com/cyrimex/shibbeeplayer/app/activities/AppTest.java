/*
 * Drives the app's activities and services end to end on the Robolectric device from TestDevice:
 * the Main launch with and without permissions, Home's menu actions, the info screens, the contact
 * link, the battery-optimisation and update flows, exit, and the two services. Each test calls
 * setUp, builds activities, presses views or menu items, then checks the next started intent, the
 * latest toast or dialog text, or shadow state; idle moves the paused main-thread clock for
 * delayed steps such as Main's hand-off to Home after 4000 ms.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrimex.shibbeeplayer.app.MYApplication;
import com.cyrimex.shibbeeplayer.app.R;
import com.cyrimex.shibbeeplayer.app.services.Background;
import com.cyrimex.shibbeeplayer.app.services.Foreground;
import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void noUpdate() {
        // Clears the update the store reports, which checkUpdateAnswersFromTheStore sets to 2, so
        // the next test starts with none.
        AppUpdateManager.setUpdateAvailable(0);
    }

    private Home home() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs what Home posted to the main thread during set-up before tests look for its
        // dialogs.
        idle(0);
        return home;
    }

    @Test
    public void withBothPermissionsMainCreatesTheChannelAndOpensHome() {
        setUp(true);
        // The application is expected to have made its update manager by the time set-up returns.
        assertNotNull(((MYApplication) app()).appUpdateManager);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(latestDialog());
        // Main's lifecycle logging under the tag "Main.class" must include onActivityResumed.
        assertTrue(ShadowLog.getLogsForTag("Main.class").stream().anyMatch(log -> log.msg.equals("onActivityResumed")));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("notification.channel"));
        // Home is started only once 4000 ms of main-thread time have passed.
        idle(4000);
        assertEquals(Home.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAreToldAndTheLaunchGoesOn() {
        setUp(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Denying storage shows its toast and then the phone-state permission is asked for;
        // denying that shows a second toast, yet Home still opens after 4000 ms.
        click(R.id.permission_request_layout_center_bottom_request_button);
        answerPermissions(main, false);
        assertEquals("Storage permission is denied or not granted", latestToast());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(main, false);
        assertEquals("Read phone state permission is denied or not granted", latestToast());
        idle(4000);
        assertEquals(Home.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void cancelOnThePermissionDialogEndsTheApp() {
        setUp(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The security manager turns System.exit into a SecurityException carrying the status, so
        // the test survives to inspect it; the empty checkPermission lets every other check,
        // including removing this manager, pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            click(R.id.permission_request_layout_center_bottom_cancel_button);
            fail("The process did not end");
        } catch (SecurityException exit) {
            // Cancel is expected to call System.exit(0) and leave Main finishing.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeWithoutStoragePermissionEndsOnOk() {
        setUp(false);
        Home home = home();
        // Without storage permission Home shows an alert whose OK button finishes the activity.
        assertEquals("Storage permission must be granted", dialogText(R.id.alert_dialog_message));
        click(R.id.alert_dialog_positive_button);
        assertTrue(home.isFinishing());
    }

    @Test
    public void infoScreensShowTheirTextAndGoBackToTheFolder() {
        setUp(true);
        Home home = home();
        // Menu items 1, 2 and 3 open the contact, about and help screens, paired by index with the
        // text view each must fill.
        int[] items = {1, 2, 3};
        int[] texts = {R.id.contact_text, R.id.about_text, R.id.help_text};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            // A currentPath extra is added to stand for the folder Home was showing, and back must
            // return it to Home unchanged.
            Intent intent = nextStarted(home).putExtra("currentPath", "/some/folder");
            Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            assertFalse(((TextView) screen.findViewById(texts[i])).getText().toString().isEmpty());
            screen.onBackPressed();
            Intent back = nextStarted(screen);
            assertEquals(Home.class.getName(), back.getComponent().getClassName());
            assertEquals("/some/folder", back.getStringExtra("currentPath"));
        }
    }

    /**
     * Resolves the started intent's target class so Robolectric can build it; an unknown class
     * fails the test.
     */
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void contactOpensWhatsApp() {
        setUp(true);
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        contact.findViewById(R.id.contact_whatsapp_contact).performClick();
        // The contact button toasts, then starts a VIEW intent for an https link on the messaging
        // service's API host.
        assertEquals("Opening WhatsApp...", latestToast());
        Intent link = nextStarted(contact);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https", link.getData().getScheme());
        assertEquals("api.whatsapp.com", link.getData().getHost());
    }

    @Test
    public void batteryOptimisationIsOfferedOnlyWhileNotExempt() {
        setUp(true);
        Home home = home();
        // Item 4 is in the menu while the app is not exempt from battery optimisation; it starts
        // the system request, and the result code picks the success or failure toast.
        assertNotNull(shadowOf(home).getOptionsMenu().findItem(4));
        shadowOf(home).clickMenuItem(4);
        Intent request = nextStarted(home);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Battery optimization has been activated successfully", latestToast());
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to activate battery optimization", latestToast());
        // Once the power manager reports the package as exempt, rebuilding the menu drops item 4.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        home.invalidateOptionsMenu();
        idle(0);
        assertNull(shadowOf(home).getOptionsMenu().findItem(4));
    }

    @Test
    public void checkUpdateAnswersFromTheStore() {
        setUp(true);
        Home home = home();
        // Item 6 checks for an update; with none available it only toasts.
        shadowOf(home).clickMenuItem(6);
        assertEquals("You are using the latest version", latestToast());
        // The check runs again on a new Home, this time with an update reported.
        home = home();
        AppUpdateManager.setUpdateAvailable(2);
        shadowOf(home).clickMenuItem(6);
        AlertDialog update = (AlertDialog) latestDialog();
        assertEquals("Update Available", dialogText(R.id.alertTitle));
        // Negative postpones the offer: 100 ms before ten minutes the same dialog is still the
        // latest, and 100 ms after, a new one has appeared.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10 * 60 * 1000 - 100);
        assertSame(update, latestDialog());
        idle(200);
        AlertDialog again = (AlertDialog) latestDialog();
        assertNotSame(update, again);
        // Positive starts the update flow; a cancelled result gives the failure toast.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent flow = nextStarted(home);
        shadowOf(home).receiveResult(flow, Activity.RESULT_CANCELED, null);
        assertEquals("App update failed.", latestToast());
        // With no active network the check stops at the not-connected toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(home).clickMenuItem(6);
        assertEquals("You are not connected", latestToast());
    }

    @Test
    public void exitFromTheMenuAsksFirst() {
        setUp(true);
        Home home = home();
        // Item 8 asks for confirmation, and the positive button finishes Home.
        shadowOf(home).clickMenuItem(8);
        assertEquals("Confirm exit", dialogText(R.id.alert_dialog_title));
        click(R.id.alert_dialog_positive_button);
        assertTrue(home.isFinishing());
    }

    @Test
    public void servicesStartPostTheirNotificationAndStop() {
        setUp(true);
        // Started before Main made the channel, the service still goes to the foreground.
        assertNotNull(shadowOf(Robolectric.buildService(Foreground.class).create().startCommand(0, 1).get()).getLastForegroundNotification());
        Robolectric.buildActivity(Main.class).setup();
        // After Main has made the channel, the foreground notification uses it, is ongoing and
        // carries the app icon.
        ServiceController<Foreground> foreground = Robolectric.buildService(Foreground.class).create().startCommand(0, 1);
        Notification notification = shadowOf(foreground.get()).getLastForegroundNotification();
        assertEquals("notification.channel", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        // The helper's startService is expected to start Foreground through the context.
        new Foreground(app()).startService();
        assertEquals(Foreground.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), Background.class);
        // Background is reported as already running, so its startService starts nothing, while
        // stopService still stops it.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new Background(app()).startService();
        assertNull(shadowOf(app()).getNextStartedService());
        new Background(app()).stopService();
        assertEquals(Background.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
