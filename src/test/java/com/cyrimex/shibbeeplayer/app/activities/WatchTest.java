/*
 * Robolectric tests that start the Watch activity with an intent, then read its views, toasts,
 * dialogs, saved preferences and private player. Each test gets a root directory from setUp(true),
 * builds Watch with start, and moves the clock with idle or play before asserting, so every helper
 * that reads watch needs start first. The trailer modes are followed through progress messages
 * that appear at set clock offsets. Movie mode covers the resume prompt, the controls, phone calls
 * and a refused permission.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestArchives.*;
import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrimex.shibbeeplayer.app.R;
import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Returned by setUp(true); sent as currentPath and expected back in the Home intent.
     */
    private File root;
    /**
     * Kept so tests can pause, resume and destroy Watch.
     */
    private ActivityController<Watch> controller;
    private Watch watch;

    @Before
    public void setUpDevice() {
        root = setUp(true);
    }

    /**
     * setup() takes Watch through create, start and resume, so its first dialog or progress
     * message already exists on return. Key k1 and title The Film are fixed; with deleteRealPath
     * Yes a rejected archive is removed, as the last test shows.
     */
    private void start(String mode, File file, String deleteRealPath) {
        Intent intent = new Intent(app(), Watch.class).putExtra("ma", mode).putExtra("key", "k1").putExtra("title", "The Film")
                .putExtra("realPath", file.getAbsolutePath()).putExtra("deleteRealPath", deleteRealPath).putExtra("currentPath", root.getAbsolutePath());
        controller = Robolectric.buildActivity(Watch.class, intent).setup();
        watch = controller.get();
    }

    /**
     * Lets the player's own thread work while the clock moves.
     */
    private void play(long ms) throws InterruptedException {
        // Each 100 ms of clock costs 30 ms of real sleep, rounded up to whole steps: play(150)
        // runs two rounds and moves the clock 200 ms.
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(30);
            idle(100);
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Plays on until the check holds, for at most 20 s of the clock.
     */
    private void playUntil(Check check) throws Exception {
        // The check runs before each round, so one that already holds costs nothing; 200 rounds of
        // 100 ms make the 20 s limit, and the final check makes a timeout fail the test.
        for (int i = 0; i < 200 && !check.holds(); i++) {
            play(100);
        }
        assertTrue(check.holds());
    }

    /**
     * Reads Watch's private field named player, so renaming that field breaks these tests; gives
     * null when Watch never built a player.
     */
    private ExoPlayer player() throws Exception {
        Field field = Watch.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(watch);
    }

    private String text(int id) {
        return ((TextView) watch.findViewById(id)).getText().toString();
    }

    private int icon() {
        // Compares by the resource id the drawable was created from, matched against the
        // R.drawable play and pause icons.
        return shadowOf(((ImageView) watch.findViewById(R.id.watch_play_image)).getDrawable()).getCreatedFromResId();
    }

    private String progress() {
        return shadowOf((ProgressDialog) latestDialog()).getMessage().toString();
    }

    /**
     * Each tap is a down and an up 10 ms apart at (10, 10), with 50 ms between taps, so tap(2) is
     * a double tap.
     */
    private void tap(int times) {
        View view = watch.findViewById(R.id.watch_player_view);
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
            idle(50);
        }
        idle(400);
    }

    private void phone(String state) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+100"));
        idle(0);
    }

    /**
     * Progress messages change after 1600, 1000, 1000 and 100 ms of clock, 3700 ms in all, before
     * the trailer plays.
     */
    @Test
    public void anSpzipTrailerIsExtractedPlayedAndDeleted() throws Exception {
        File archive = spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), new byte[]{1});
        start("EXTRACT-TRAILER-AND-WATCH", archive, "No");
        assertEquals("Analyzing...", progress());
        idle(1600);
        assertEquals("Reading blocks...", progress());
        idle(1000);
        assertEquals("Extracting trailer...", progress());
        idle(1000);
        assertEquals("Initializing...", progress());
        idle(100);
        // The trailer is Trailer + key + .mp4 in the cache directory, Trailerk1.mp4 here, and
        // holds the archive's video bytes unchanged.
        File trailer = new File(app().getCacheDir(), "Trailerk1.mp4");
        assertArrayEquals(video(), Files.readAllBytes(trailer.toPath()));
        assertEquals("The Film", text(R.id.watch_player_title));
        playUntil(() -> text(R.id.watch_elapsed_time).equals("00:00:01"));
        assertEquals("00:00:12", text(R.id.watch_total_time));
        watch.onBackPressed();
        assertEquals("Touch again to go back", latestToast());
        watch.onBackPressed();
        Intent home = nextStarted(watch);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(root.getAbsolutePath(), home.getStringExtra("currentPath"));
        // Destroy, not the back press, removes the trailer; the archive stays because
        // deleteRealPath is No.
        controller.destroy();
        assertFalse(trailer.exists());
        assertTrue(archive.exists());
    }

    @Test
    public void aDszipTrailerNeedsNoPassword() throws Exception {
        // Made with the password secret, yet Watch asks for none: Extracting items shows at 1600
        // ms and Initializing 100 ms later.
        File archive = dszip(new File(root, "film.dszip"), metadata("Zipped Film", "k1"), video(), new byte[]{1}, "secret");
        start("EXTRACT-TRAILER-AND-WATCH", archive, "No");
        idle(1600);
        assertEquals("Extracting items...", progress());
        idle(100);
        assertEquals("Initializing...", progress());
        idle(100);
        assertEquals("Zipped Film", text(R.id.watch_player_title));
        playUntil(() -> text(R.id.watch_total_time).equals("00:00:12"));
    }

    @Test
    public void aMovieResumesWhereItStoppedOnlyWhenAsked() throws Exception {
        File movie = new File(app().getFilesDir(), "Moviek1.mp4");
        Files.write(movie.toPath(), video());
        start("WATCH-MOVIE", movie, "No");
        assertEquals("The Film", text(R.id.watch_player_title));
        playUntil(() -> player().getCurrentPosition() >= 2000);
        watch.onBackPressed();
        watch.onBackPressed();
        assertEquals(Movies.class.getName(), nextStarted(watch).getComponent().getClassName());
        // Leaving by back saves the position under k1; the next start asks whether to continue,
        // either answer drops the entry, and only the positive one seeks to it.
        SharedPreferences positions = app().getSharedPreferences("saved_movies_position", Context.MODE_PRIVATE);
        long saved = positions.getLong("k1", 0);
        assertTrue(saved >= 2000);
        controller.destroy();
        assertTrue(movie.exists());

        start("WATCH-MOVIE", movie, "No");
        assertEquals("Continue from where stopped. ", dialogText(R.id.alert_dialog_message));
        click(R.id.alert_dialog_positive_button);
        assertFalse(positions.contains("k1"));
        assertTrue(player().getCurrentPosition() >= saved);
        // Puts a position back so the next start asks again; this time the answer is a refusal,
        // which plays from under 1 s.
        positions.edit().putLong("k1", 5000).apply();
        controller.destroy();
        start("WATCH-MOVIE", movie, "No");
        click(R.id.alert_dialog_negative_button);
        assertFalse(positions.contains("k1"));
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        File movie = new File(app().getFilesDir(), "Moviek1.mp4");
        Files.write(movie.toPath(), video());
        start("WATCH-MOVIE", movie, "No");
        playUntil(() -> icon() == R.drawable.ic_pause_white);
        watch.findViewById(R.id.watch_play_image).performClick();
        play(200);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white, icon());
        long position = player().getCurrentPosition();
        watch.findViewById(R.id.watch_forward_image).performClick();
        assertEquals(position + 5000, player().getCurrentPosition());
        watch.findViewById(R.id.watch_rewind_image).performClick();
        // Two rewinds from position + 5000 land on 0, the start acting as a floor.
        watch.findViewById(R.id.watch_rewind_image).performClick();
        assertEquals(0, player().getCurrentPosition());
        // Three 5 s steps from 0 would pass the 12 s end, so the position stops at the duration,
        // within 1 ms.
        for (int i = 0; i < 3; i++) {
            watch.findViewById(R.id.watch_forward_image).performClick();
        }
        assertEquals(player().getDuration(), player().getCurrentPosition(), 1);
        // From the starting 100%, five clicks cycle through 50, 150, 250 and 350 and back to 100.
        String[] sizes = {"50%", "150%", "250%", "350%", "100%"};
        for (String size : sizes) {
            watch.findViewById(R.id.watch_change_aspect_ratio_image).performClick();
            assertEquals(size, latestToast());
        }
        SeekBar seekBar = watch.findViewById(R.id.watch_seekbar);
        // Progress 10 seeks to duration / 10 in integer division, about 1.2 s here; the seek is
        // made on release, so the listener is called directly.
        seekBar.setProgress(10);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(player().getDuration() / 10, player().getCurrentPosition());

        // A double tap on the player view resumes after the pause above; single taps then hide and
        // show the overlay.
        tap(2);
        playUntil(() -> player().isPlaying());
        View controls = watch.findViewById(R.id.watch_frame_layout);
        tap(1);
        assertEquals(View.GONE, controls.getVisibility());
        tap(1);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // A shown overlay hides on its own within 4.6 s of playback; a double tap while playing
        // pauses and shows it again.
        play(4600);
        assertEquals(View.GONE, controls.getVisibility());
        tap(2);
        play(200);
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, controls.getVisibility());
        watch.findViewById(R.id.watch_picture_in_picture_image).performClick();
        assertTrue(watch.isInPictureInPictureMode());
    }

    @Test
    public void phoneCallsPauseAndIdleResumes() throws Exception {
        File movie = new File(app().getFilesDir(), "Moviek1.mp4");
        Files.write(movie.toPath(), video());
        start("WATCH-MOVIE", movie, "No");
        // Ringing pauses and toasts the number, idle resumes, and off hook pauses again; destroy
        // must unregister the phone-state receiver.
        playUntil(() -> player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("Incoming call from +100", latestToast());
        play(200);
        assertFalse(player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        playUntil(() -> player().isPlaying());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        play(200);
        assertFalse(player().isPlaying());
        controller.destroy();
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
    }

    @Test
    public void withoutPhoneStatePermissionWatchLeaves() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Only the permission request is checked, so the path given is just root.
        start("WATCH-MOVIE", root, "No");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(watch).getLastRequestedPermission().requestedPermissions[0]);
        // A denial under request code 1 makes Watch toast and finish; destroy then finds that no
        // player was built.
        watch.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Read phone state permission is denied or not granted", latestToast());
        assertTrue(watch.isFinishing());
        controller.destroy();
        assertNull(player());
    }

    @Test
    public void aTrailerAllowedOnRequestIsExtractedOnceAndPlays() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        File archive = spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), new byte[]{1});
        start("EXTRACT-TRAILER-AND-WATCH", archive, "No");
        // The system's request covers Watch while the user answers; Watch resumes after it.
        controller.pause();
        answerPermissions(watch, true);
        controller.resume();
        // 3800 ms covers the 3700 ms of progress steps seen in the first spzip test.
        idle(3800);
        playUntil(() -> player().isPlaying());
    }

    @Test
    public void missingOrBrokenArchivesAndBadVideosAreReported() throws Exception {
        start("EXTRACT-TRAILER-AND-WATCH", new File(root, "gone.spzip"), "Yes");
        assertEquals("File doesn't exist", latestToast());
        // Metadata holding only TITLE is rejected after about 1700 ms; the archive is kept with
        // deleteRealPath No and deleted with Yes.
        File kept = spzip(new File(root, "kept.spzip"), "{\"TITLE\":\"T\"}", null, null);
        start("EXTRACT-TRAILER-AND-WATCH", kept, "No");
        idle(1700);
        assertEquals("Invalid movie metadata", latestToast());
        assertTrue(kept.exists());
        File dropped = spzip(new File(root, "dropped.spzip"), "{\"TITLE\":\"T\"}", null, null);
        start("EXTRACT-TRAILER-AND-WATCH", dropped, "Yes");
        idle(1700);
        assertFalse(dropped.exists());
        File notAVideo = new File(app().getFilesDir(), "Moviek1.mp4");
        Files.write(notAVideo.toPath(), "not a video".getBytes());
        start("WATCH-MOVIE", notAVideo, "No");
        // Bytes that are not a video fail while preparing; playUntil waits for the player's error
        // toast.
        playUntil(() -> latestToast().startsWith("An error has occurred while preparing the video ("));
    }
}
