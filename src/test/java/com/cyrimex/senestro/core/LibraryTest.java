/*
 * Exercises the core library's helpers one area per test under Robolectric, from images and
 * dialogs to storage, notifications, timers and windows. Each test builds its object on the
 * application from TestDevice.app() and reads results back through platform shadows, so no test
 * relies on another. Time-driven tests move the paused main looper's clock with idle instead of
 * sleeping.
 */
package com.cyrimex.senestro.core;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cyrimex.senestro.core.classes.BackgroundTasksClass;
import com.cyrimex.senestro.core.classes.statics.StaticLogClass;
import com.cyrimex.senestro.core.classes.statics.StaticSharedPreferenceClass;
import com.cyrimex.senestro.core.utils.ClearCacheUtils;
import com.cyrimex.senestro.core.utils.ClearDataUtils;
import com.cyrimex.senestro.core.utils.ClearRecentUtils;
import com.cyrimex.senestro.core.utils.FileInfoUtils;
import com.cyrimex.senestro.core.utils.NotificationUtils;
import com.cyrimex.senestro.core.utils.SQLiteUtils;
import com.cyrimex.senestro.core.utils.statics.StaticTimer;
import com.cyrimex.shibbeeplayer.app.activities.About;
import com.cyrimex.shibbeeplayer.app.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void qrCodeDrawsItsModulesBlackOnWhite() {
        QRCode qrCode = new QRCode(app(), null);
        Bitmap bitmap = qrCode.generateQRCode("https://example.test", 120, 120);
        // A 120 by 120 request yields a bitmap of that width, and the corner pixel (0,0) is
        // expected to be opaque white, the margin around the symbol.
        assertEquals(120, bitmap.getWidth());
        assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 0));
        // The top-left finder pattern's dark ring lies inside the quiet zone.
        int dark = 0;
        // Walks the diagonal over the first 60 pixels, half the side; any opaque black pixel there
        // shows that a module was drawn, without pinning the exact module size.
        for (int x = 0; x < 60; x++) {
            dark += bitmap.getPixel(x, x) == 0xFF000000 ? 1 : 0;
        }
        assertTrue(dark > 0);
        // Empty content is expected to give null rather than a bitmap.
        assertNull(qrCode.generateQRCode("", 120, 120));
    }

    @Test
    public void aDialogClosedWithBackShowsAgainWithItsViews() {
        // True grants the permissions and mounts the volume; the dialog is hosted by a fully
        // set-up About activity.
        setUp(true);
        DialogAlert dialogAlert = new DialogAlert(app(), Robolectric.buildActivity(About.class).setup().get());
        dialogAlert.setMessage("First");
        dialogAlert.show();
        // Back closes the dialog; the second show checks that the same DialogAlert opens again
        // after a title is set, and that its title view is made visible.
        latestDialog().onBackPressed();
        assertFalse(latestDialog().isShowing());
        dialogAlert.setTitle("Again");
        dialogAlert.show();
        assertTrue(latestDialog().isShowing());
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.alert_dialog_title).getVisibility());
    }

    @Test
    public void sqliteOpensTheNamedDatabaseAtItsVersion() {
        // Version 3 is passed through to the helper; opening a writable database creates the file
        // under the app's database path with that version.
        SQLiteDatabase database = new SQLiteUtils(app(), "library.db", null, 3, null).getWritableDatabase();
        assertEquals(3, database.getVersion());
        assertTrue(app().getDatabasePath("library.db").exists());
        database.close();
    }

    @Test
    public void notificationsAreBuiltOnTheirChannelAndShown() {
        NotificationUtils notifications = new NotificationUtils(app());
        // Before its channel exists, building a notification on it is expected to return null.
        assertNull(notifications.buildNotification("sync", "T", "M", true, true, false, "#FF0000", android.R.drawable.star_on));
        notifications.createNotificationChannel("sync", "Sync", "Syncing", true, true, true);
        assertTrue(notifications.notificationChannelExists("sync"));
        Notification plain = notifications.buildNotification("sync", "T", "M", true, true, false, "#FF0000", android.R.drawable.star_on);
        // The hex string "#FF0000" becomes the colour int 0xFFFF0000, opaque alpha added; without
        // an intent argument no content intent is attached.
        assertEquals(0xFFFF0000, plain.color);
        assertNull(plain.contentIntent);
        // The overload taking an intent created for Main attaches a content intent.
        Notification opening = notifications.buildNotification("sync", "T", "M", true, true, false, "#FF0000", android.R.drawable.star_on, notifications.createIntent(Main.class));
        assertNotNull(opening.contentIntent);
        // Shown under id 7, the very same object must be what the notification manager holds for
        // that id.
        notifications.showNotification(opening, 7);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertSame(opening, shadowOf(manager).getNotification(7));
        // Channel ids get the application package name and a dot in front, so "sync" becomes
        // "com.cyrimex.shibbeeplayer.app.sync".
        assertEquals("com.cyrimex.shibbeeplayer.app.sync", notifications.generateId("sync"));
        // Round trip: "#FF0000" parses to an int and formats back as "#FFFF0000", with the alpha
        // byte now written out.
        assertEquals("#FFFF0000", notifications.IntColoToHexColor(notifications.HexColorToIntColor("#FF0000")));
    }

    @Test
    public void clearUtilsDeleteTheirTreesAndTasks() throws Exception {
        File cached = new File(app().getCacheDir(), "a/b.txt");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[1]);
        // The file sits in a subfolder, so the check proves whole directories under the cache are
        // removed, not only top-level files.
        new ClearCacheUtils(app()).clearInternalCache();
        assertFalse(cached.getParentFile().exists());
        File kept = new File(app().getFilesDir(), "movie.mp4");
        Files.write(kept.toPath(), new byte[1]);
        // Even with false passed, files in the files directory are expected to go.
        new ClearDataUtils(app()).clearInternalData(false);
        assertFalse(kept.exists());
        // A fake app task is installed so clearing recents has something to finish and remove.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
        new ClearRecentUtils(app()).clearAppFromRecent();
        assertTrue(shadowOf(task).isFinishedAndRemoved());
    }

    @Test
    public void fileFactsLogsAndTheSharedCache() throws Exception {
        File page = new File(app().getFilesDir(), "Page.HTML");
        Files.write(page.toPath(), "<p>".getBytes());
        FileInfoUtils info = new FileInfoUtils(page.getAbsolutePath());
        // The extension keeps its case as written, while the MIME lookup still gives "text/html"
        // from "HTML".
        assertEquals("HTML", info.getExtension());
        assertEquals("text/html", info.getMimeFromFileExtension());
        assertEquals("<p>", info.getContent());
        // A directory path has no extension, so null is expected.
        assertNull(new FileInfoUtils(app().getFilesDir().getAbsolutePath()).getExtension());

        File logs = new File(app().getFilesDir(), "Logs");
        // Errors and plain messages land in separate files under the Logs folder: errors.txt gets
        // the message and the throwable's stack trace line, messages.txt only the message, here
        // logged with a null throwable.
        StaticLogClass.setPath(logs.getAbsolutePath());
        StaticLogClass.error("broken", new IllegalStateException("cause"));
        StaticLogClass.message("note", null);
        String errors = new String(Files.readAllBytes(new File(logs, "errors.txt").toPath()));
        assertTrue(errors.contains("MESSAGE >> broken") && errors.contains("STACK TRACE >> java.lang.IllegalStateException: cause"));
        assertTrue(new String(Files.readAllBytes(new File(logs, "messages.txt").toPath())).contains("MESSAGE >> note"));
        // Resets the path this test set, since StaticLogClass holds it statically.
        StaticLogClass.setPath(null);

        // The shared cache is the private preferences file named "cache", so a value written
        // through it reads back there.
        StaticSharedPreferenceClass.getCache(app()).edit().putString("k", "v").apply();
        assertEquals("v", app().getSharedPreferences("cache", Context.MODE_PRIVATE).getString("k", null));
    }

    @Test
    public void timersRunOnTheMainLooperAndCanBeCancelled() {
        List<String> runs = new ArrayList<>();
        // Timeline on the paused clock: a one-shot at 1000 ms, a second one-shot cancelled at once
        // through its returned Handler, a repeat every 400 ms for two runs, and a background job
        // after 900 ms.
        StaticTimer.schedule(() -> runs.add("once"), 1000);
        StaticTimer.schedule(() -> runs.add("cancelled"), 1000).removeCallbacksAndMessages(null);
        StaticTimer.scheduleRepeat(() -> runs.add("repeat"), 400, 2);
        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            @Override
            public void onDone() {
                runs.add("done");
            }

            @Override
            public void onRun() {
                runs.add("run " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        }, 900);
        // At 999 ms both repeats and the background job have run, onRun on the main looper and
        // then onDone, while the 1000 ms one-shot has not; the cancelled one never appears.
        idle(999);
        assertEquals(List.of("repeat", "repeat", "run true", "done"), runs);
        // Moving past 1000 ms adds only "once"; the repeat stopped after its count of 2.
        idle(5000);
        assertEquals(List.of("repeat", "repeat", "run true", "done", "once"), runs);
    }

    @Test
    public void backgroundTasksLoopEveryFiveSecondsUntilStopped() throws Exception {
        BackgroundTasksClass tasks = new BackgroundTasksClass();
        // Starting twice must still leave the next run exactly 5000 ms away on the main looper.
        tasks.startTasks(app());
        tasks.startTasks(app());
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        idle(5000);
        // waitFor gives real time as well as looper turns until areTaskRunning turns false; the
        // next run is then again queued 5000 ms ahead.
        waitFor(() -> !tasks.areTaskRunning());
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        tasks.stopTasks();
        // With nothing queued the looper reports a next task time of zero, so stopTasks removed
        // the pending run.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void floatingVideoPlaysPausesHidesAndCloses() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        FloatingVideo floatingVideo = new FloatingVideo(app());
        // show adds one view to the window manager; the video view, play icon and control row are
        // found by id inside it.
        floatingVideo.show("/movies/a.mp4");
        View window = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        VideoView video = window.findViewById(R.id.floating_video_view);
        ImageView play = window.findViewById(R.id.floating_ic_play);
        assertEquals("/movies/a.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Playing shows the pause icon; each click on it flips both the video state and the icon.
        assertEquals(R.drawable.ic_pause_white, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertEquals(R.drawable.ic_play_arrow_white, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Tapping the video itself hides the control row, and a second tap shows it again.
        video.performClick();
        assertEquals(View.GONE, window.findViewById(R.id.floating_linear1).getVisibility());
        video.performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.floating_linear1).getVisibility());
        // Close removes the floating view from the window manager.
        window.findViewById(R.id.floating_ic_close).performClick();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }
}
