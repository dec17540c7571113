/*
 * Plays a local video full screen with ExoPlayer: either a movie file given directly, or a trailer
 * first extracted from an spzip or dszip archive. onCreate wires up the views, intent extras and
 * listeners. Each onResume then checks the package id and the phone-state permission before
 * readPhoneStatePermissionGranted either starts playback or begins the analyze, validate and
 * extract steps; the spzip branch ends in initVideo. The string playbackAction is the shared
 * playback state: validPlayback gates nearly every control on it, and player events move it
 * between READY, PLAYING, PAUSED and ENDED. A call-state listener pauses playback during calls,
 * and onDestroy releases the player and deletes the extracted trailer and, when asked, the source
 * file.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import common.AppBootstrap;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrimex.senestro.core.DialogAlert;
import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.classes.statics.StaticLogClass;
import com.cyrimex.senestro.core.utils.GestureUtils;
import com.cyrimex.senestro.core.utils.PermissionUtils;
import com.cyrimex.senestro.core.utils.StorageUtils;
import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.senestro.core.utils.statics.StaticTimer;
import com.cyrimex.shibbeeplayer.app.R;
import com.cyrimex.shibbeeplayer.app.receivers.PhoneState;

import archive.DsZipArchive;
import archive.SpZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import telephony.CallStateListener;

public class Watch extends AppCompatActivity {

    private boolean activityCreated;
    /**
     * Expected package name. verifyPackageId compares it on each resume with actualPackageId,
     * which is read from the running context, and calls finishAffinity instead of continuing when
     * they differ.
     */
    private String packageId = "";
    private String actualPackageId = "";
    private String currentPath = "";


    private  PlayerView  playerView;
    private TextView playerTitle, elapsedTime, totalTime;
    private FrameLayout frameLayout;
    private ImageView playImage, rewindImage, forwardImage, aspectRatioImage, pipImage;

    private   SeekBar seekbar;
    private   Handler seekbarHandler, controlsHandler;
    private   ToastAlert toast;


    private  ProgressBar bufferingProgressBar;
    private boolean isBuffering;

    ProgressDialog watchProgressDialog;
    private String internalFilesPath = "";
    /**
     * Top-level map parsed from the archive's metadata JSON. validateDataContent requires its
     * KEYDATAS and TITLE keys and reads IMAGEDATAS, TRAILERDATAS and MOVIEDATAS from it.
     */
    private HashMap<String,Object> extractedMap;
    private  HashMap<String,Object> metaDataMap = new HashMap<>();

    /**
     * Holds exactly spzip and dszip once initVariables has run. validFileExtension accepts only
     * these, and extractTrailer branches on the same two strings.
     */
    private final ArrayList<String> searchExtensions = new ArrayList<>();
    SpZipArchive spzip;
    DsZipArchive dszip;
    /**
     * Path from the realPath extra: the archive to analyze in trailer mode, or the video itself in
     * movie mode. deleteRealPath removes it only when the deleteRealPath extra was Yes.
     */
    String realPath = "";
    private boolean deleteRealPath = false;
    /**
     * Set from the ma extra. Only WATCH-MOVIE and EXTRACT-TRAILER-AND-WATCH lead anywhere in
     * readPhoneStatePermissionGranted, onBackPressed and deleteTrailer. An empty value also fails
     * validPlaybackVariables.
     */
    private String watchMode = "";
    private String movieKey = "";
    private String movieTitle = "";


    /**
     * The file the player opens. It is realPath in movie mode, or in trailer mode the extracted
     * trailer path set by finishInitialize, which onDestroy deletes through deleteTrailer.
     */
    String movieRealPath = "";

    private RelativeLayout layout;
    private MediaSource mediaSource;
    /**
     * Guards for initPreparePlayback, which runs on every resume. Once set, they keep the source
     * build, the view binding and prepare from being repeated. isLooperStarted only records
     * whether the seekbar updater is running.
     */
    private boolean isMediaSourceBuild, isPlayerViewCreated, isPlayerPrepared, isPlayerDurationDisplayed, isLooperStarted;
   private boolean  controlsHidden;

    /**
     * Step in the zoom cycle of aspectRatioClicked, from 0 (100%) to 4 (350%).
     */
    private int aspectRatioInt;
    private boolean screenOnFlagAdded;
    private final long defaultSeekMilliseconds = 5000;
   /**
    * True at creation so the first initResumeFromPosition starts playback. It is cleared there, so
    * later resumes leave the player paused unless onRestart sets it again.
    */
   private  boolean playWhenCreated;


    private PermissionUtils permissionUtils;
    private static final int REQUEST_PHONE_STATE_PERMISSION = 1;
    private SimpleExoPlayer player;
    private StorageUtils storageUtils;
    private SharedPreferences savedMoviesPositionSharedPreference;
    /**
     * Position in ms that playPlayback seeks to before resuming. It is recorded when the player
     * becomes ready while paused and after a seekbar drag. videoCompleted resets it to 0, so
     * playing after the end starts over.
     */
    private long savedVideoPosition;

    /**
     * Playback state string shared by the listeners. It is empty before initVideo, then one of
     * PREPARED, READY, PLAYING, PAUSED or ENDED, or ERROR after a failure. validPlayback is true
     * only for the five non-error values with a player present.
     */
    private String playbackAction = "";
    private boolean isMetadataRetrieved;
     private boolean   hasShownResumeDialog = false;
     /**
      * JSON text of the four metadata sections; the matching mappers below hold the same sections
      * parsed to maps. clearNecessaryVars empties all eight once the trailer is extracted.
      */
     private String keyData,imageData,trailerData,movieData;
    private HashMap<String,Object> keyDataMapper,imageDataMapper,trailerDataMapper,movieDataMapper;

    /**
     * initViews and initVariables must run first, because setEvents attaches listeners to those
     * views and to the player built in initVariables, and setVariables needs internalFilesPath.
     * FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
     */
    private void activityCreated() {
        activityCreated = true;
        playWhenCreated = true;
        initViews();
        initVariables();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setVariables();
        setDesigns();
        setEvents();
    }

    private void animateHideControls(){
        // Waits 4000 ms, then fades the control frame. The handler is kept in controlsHandler so
        // showControls can cancel the wait. The fade ends in hideControls only if playback is
        // still running.
        controlsHandler = StaticTimer.schedule(new StaticTimer.OnTimerListener() {
            @Override
            public void onRun() {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                frameLayout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If playback paused during the wait or the fade, the controls stay in
                        // place.
                        if (validPlayback() && player.isPlaying()) {
                            if (!controlsHidden)
                                hideControls();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, 4000);
    }

    /**
     * Each click advances aspectRatioInt and applies the matching scale; the fifth click wraps
     * back to 0. Starting from 0, five clicks give 50%, 150%, 250%, 350% and then 100%.
     */
    private void aspectRatioClicked(){
        if (validPlayback()) {
            showControls();
            aspectRatioInt++;
            if ((aspectRatioInt == 1)) {
                setAspectRatio(0.5f);
                normalToast("50%");
            } else if ((aspectRatioInt == 2)) {
                setAspectRatio(1.5f);
                normalToast("150%");
            } else if ((aspectRatioInt == 3)) {
                setAspectRatio(2.5f);
                normalToast("250%");
            } else if ((aspectRatioInt == 4)) {
                 setAspectRatio(3.5f);
                 normalToast("350%");
            } else {
                aspectRatioInt = 0;
                setAspectRatio(1.0f);
                normalToast("100%");
            }
            // The controls were just shown. While playing they fade again after 4 s; while paused
            // they stay.
            if (player.isPlaying())  animateHideControls();
        }

    }

    private MediaSource buildMediaSource(String url) {
        // Progressive source for one local file given as a path or URI string, with a user agent
        // built from the app name.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));
    }



    /**
     * Called by finishInitialize after trailer extraction and before initVideo. The four maps must
     * not be null; initVariables creates them.
     */
    final void clearNecessaryVars(){
        keyData = ""; imageData = ""; trailerData = ""; movieData = "";
        keyDataMapper.clear();   imageDataMapper.clear();  trailerDataMapper.clear();  movieDataMapper.clear();
    }

    private void controlButton() {
        if (validPlayback()) {
            if (player.isPlaying()) {
                pausePlayback();
            } else {
                playPlayback();
            }
        }
    }

    private void deleteRealPath() {
        // Runs only when the intent's deleteRealPath extra was exactly Yes, and accepts either a
        // file or a directory. It is called on analysis failures and again in onDestroy; the
        // existence check makes the second call do nothing once the path is gone.
        if (this.deleteRealPath && (StaticFileUtils.isFile(realPath) || StaticFileUtils.isDirectory(realPath))) {
            StaticFileUtils.delete(realPath);
        }
    }
    private void deleteTrailer() {
        // Only trailer mode deletes movieRealPath, because there it is the copy extracted into the
        // cache. In movie mode it equals realPath, which only deleteRealPath may remove.
        if (this.watchMode.equals("EXTRACT-TRAILER-AND-WATCH")) {
            if (StaticFileUtils.isExist(movieRealPath)) {
                StaticFileUtils.delete(movieRealPath);
            }
        }
    }
    private long determineSeekbarProgressFromVideoPosition() {
        long progress = 0;
        if (validPlayback()) {
            long seekbarMaxProgress = seekbar.getMax();
            long videoPosition = player.getCurrentPosition();
            long videoDuration = player.getDuration();
            // Maps position to the seekbar range. At 30000 ms of a 120000 ms video with a maximum
            // of 100, progress is 30000*100/120000 = 25. Multiplying before dividing keeps the
            // fraction in long arithmetic.
            progress = (videoPosition * seekbarMaxProgress) / videoDuration;
        }
        return progress;
    }
    private long determineVideoPositionFromSeekbarProgress() {
        long position = 0;
        if (validPlayback()) {
            long videoDuration = player.getDuration();
            long seekbarProgress = seekbar.getProgress();
            long seekbarMaxProgress = seekbar.getMax();
            // Inverse of the mapping above: progress 25 of 100 in a 120000 ms video gives
            // 120000*25/100 = 30000 ms.
            position = (videoDuration * seekbarProgress) / seekbarMaxProgress;
        }
        return position;
    }
    private void dszipAnalyzeAndValidateDataContent(String extension) {
        // Filled by onRun on the background thread and read by onDone. If no data.json entry
        // exists or reading throws, it stays empty and validateDataContent reports bad metadata.
        StringBuilder builder = new StringBuilder();
        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            @Override
            public void onRun() {
                // open the ZIP archive for reading; it is closed even when reading throws
                try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(realPath))) {
                    ZipEntry entry;
                    // Stops at the first entry named exactly data.json, after reading that entry
                    // to its end in 1024-character chunks, decoded as UTF-8 across chunks.
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        String fileName = entry.getName();
                        if (fileName.equals("data.json")) {
                            // read the contents of the file into a string
                            InputStreamReader reader = new InputStreamReader(zipInputStream, StandardCharsets.UTF_8);
                            char[] buffer = new char[1024];
                            int bytesRead;
                            while ((bytesRead = reader.read(buffer)) > 0) {
                                builder.append(new String(buffer, 0, bytesRead));
                            }
                            break;
                        }
                    }
                    zipInputStream.closeEntry();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onDone() {
                validateDataContent(builder.toString(), extension);
            }
        }, 100);
    }

    private void endLooper() {
        // Clears the flag and removes every pending callback on the handler from startLooper, so
        // the elapsed time and seekbar stop updating.
        this.isLooperStarted = false;
        if (this.seekbarHandler != null) {
            this.seekbarHandler.removeCallbacksAndMessages(null);
        }
    }
    private void errorOccurred() {
        // ERROR makes validPlayback false, so the controls and the call listener ignore input
        // afterwards. The player is nulled after release so onDestroy does not release it twice.
        playbackAction = "ERROR";
        if(player != null){
            player.release();player = null;
        }
        playerView.setPlayer(null);
        playerView.setVisibility(View.GONE);
        frameLayout.setVisibility(View.GONE);
        removeBufferingDialog();
    }
    private void errorSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.error_sound);
        mediaPlayer.start();
    }
    private void errorToast(String message) {
        toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#F44336"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }
    @SuppressLint("DefaultLocale")
    private String formatMillisecondsToTime(long milliseconds) {
        // Hours are not wrapped at 24. For example, 3725000 ms gives 3725 s, which is 1 hour, 62 %
        // 60 = 2 minutes and 5 seconds, shown as 01:02:05.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    @SuppressLint("DefaultLocale")
    private String formatSecondsToTime(long seconds) {
        // Takes whole seconds and narrows them to int first; 3725 gives 01:02:05 as above.
        int totalSeconds = (int) seconds;
        long hours = TimeUnit.SECONDS.toHours(totalSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, totalSeconds % 60);
    }
    public void extractTrailer(String extension){
        // The dialog is modal and cannot be cancelled. While it shows,
        // readPhoneStatePermissionGranted returns at once, so a resume during the later background
        // steps starts no second analysis.
        watchProgressDialog.setMessage("Analyzing...");
        watchProgressDialog.setMax(100);
        watchProgressDialog.setCancelable(false);
        watchProgressDialog.setCanceledOnTouchOutside(false);
        watchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        watchProgressDialog.show();
        StaticTimer.schedule(new StaticTimer.OnTimerListener() {
            @Override
            public void onRun() {
                // After 1500 ms the extension chooses the metadata reader; both readers end in
                // validateDataContent.
                if(extension.equals("spzip")){
                    spzipAnalyzeAndValidateDataContent(extension);
                }else if(extension.equals("dszip")){
                    dszipAnalyzeAndValidateDataContent(extension);
                }else{
                    errorToast("Unsupported extension (" + extension + ")");
                    deleteRealPath();
                }
            }
        },1500);
    }
    private void forwardVideo() {
        if (validPlayback()) {
            showControls();
            long currentPosition = player.getCurrentPosition();
            long duration = player.getDuration();
            // Clamped at the duration: at 118000 ms of 120000, a 5000 ms step lands on 120000.
            long newPosition = Math.min(currentPosition + defaultSeekMilliseconds, duration);
            player.seekTo(newPosition);
            if (player.isPlaying())  animateHideControls();
        }
    }
    private String getCurrentPath(){
        // getStringExtra can yield null, so the path passed back to the next screen is never null.
        return this.currentPath == null ? "" : this.currentPath;
    }
    public String getFileExtension(String filepath){
        return StaticMiscUtils.getFileExtension(filepath);
    }
    private Bitmap getVideoBitmapFromVideoPosition() {
        Bitmap bitmap = null;
        if (validPlayback()) {
            // The frame is taken from movieRealPath at the current position in ms, cast to int.
            int videoPosition = (int) player.getCurrentPosition();
            bitmap = StaticMiscUtils.extractVideoFrame(movieRealPath, videoPosition);
        }
        return bitmap;
    }
    private  void goBack(String value){
        // Only the return to Movies saves the position, so a later WATCH-MOVIE of the same key can
        // offer to resume. Both targets get currentPath back with SINGLE_TOP, and this activity
        // finishes; any other value does nothing.
        if (value.equals("MOVIES")) {
            saveMoviePosition();
            Intent intent = new Intent(Watch.this, Movies.class);
            intent.putExtra("currentPath", getCurrentPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }else if (value.equals("HOME")) {
            Intent intent = new Intent(Watch.this, Home.class);
            intent.putExtra("currentPath", getCurrentPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    private  void hideControls(){
        // Both alpha and visibility change here. showControls restores both and also cancels any
        // pending auto-hide.
        controlsHidden = true;
        frameLayout.setAlpha(0);
        frameLayout.setVisibility(View.GONE);
    }

    private void infoToast(String message) {
        toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#2196F3"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    private void initDetermineOrientation(){
        // Reads width and height from metaDataRetriever. A missing value makes requireNonNull or
        // parseDouble throw, which is only logged, so initVideo continues.
        try {
            this.metaDataMap = metaDataRetriever();
            if (metaDataMap.size() > 0) {
                double mediaWidth = Double.parseDouble(Objects.requireNonNull(metaDataMap.get("width")).toString());
                double mediaHeight = Double.parseDouble(Objects.requireNonNull(metaDataMap.get("height")).toString());
            }
        } catch (Throwable e) {
            StaticLogClass.error(e.getMessage(), e);
        }
    }

    private void initPreparePlayback(){
        // initVideo runs on every resume. These flags make each step happen once per activity, so
        // resuming neither rebuilds the source nor prepares the player again.
        if (!isMediaSourceBuild) {
            mediaSource = buildMediaSource(movieRealPath);
            isMediaSourceBuild = true;
        }
        if (!isPlayerViewCreated) {
            playerView.setPlayer(player);
            isPlayerViewCreated = true;
        }
        if (!isPlayerPrepared) {
            player.prepare(mediaSource);
            isPlayerPrepared = true;
        }
    }

    private void initResumeFromPosition(){
        // Only movie mode can resume. A saved position for movieKey is offered once per activity;
        // both answers remove it and start playback, and Yes seeks to it first. Without a saved
        // position, playback starts only when playWhenCreated is set.
        if (watchMode.equals("WATCH-MOVIE")) {
            if (savedMoviesPositionSharedPreference.contains(movieKey) && !hasShownResumeDialog) {
                DialogAlert dialogAlert = new DialogAlert(getApplicationContext(),Watch.this);
                dialogAlert.setMessage("Continue from where stopped. ");
                dialogAlert.setCancelable(false);
                dialogAlert.setPositiveButton("Yes");
                dialogAlert.setNegativeButton("No");
                dialogAlert.setButtonsClickCallback(new DialogAlert.ButtonsClickCallback() {
                    @Override
                    public void positiveButtonClick() {
                        dialogAlert.dismiss();
                        long savedPosition = savedMoviesPositionSharedPreference.getLong(movieKey, 0);
                        player.seekTo(savedPosition);
                        savedMoviesPositionSharedPreference.edit().remove(movieKey).apply();
                        player.setPlayWhenReady(true);
                    }

                    @Override
                    public void negativeButtonClick() {
                        dialogAlert.dismiss();
                        savedMoviesPositionSharedPreference.edit().remove(movieKey).apply();
                        player.setPlayWhenReady(true);
                    }
                });
                dialogAlert.show();
                hasShownResumeDialog = true;
            } else {
                player.setPlayWhenReady(playWhenCreated);
                playWhenCreated = false;
            }
        } else {
            player.setPlayWhenReady(playWhenCreated);
            playWhenCreated = false;
        }
    }
    private void initVariables() {
        // The StorageUtils path replaces the files-dir value set just below. The player is built
        // once here and released in onDestroy or errorOccurred. Saved positions go to the
        // saved_movies_position preferences as ms, keyed by movie key.
        actualPackageId = getApplicationContext().getPackageName();
        packageId = "com.cyrimex.shibbeeplayer.app";
        internalFilesPath = getApplicationContext().getFilesDir().getAbsolutePath();
        seekbarHandler = new Handler();
        storageUtils = new StorageUtils(getApplicationContext());
        internalFilesPath = storageUtils.getInternalApplicationFilesDirectory();
        extractedMap = new HashMap<>();
        keyDataMapper = new HashMap<>();
        imageDataMapper = new HashMap<>();
        trailerDataMapper = new HashMap<>();
        movieDataMapper = new HashMap<>();
        watchProgressDialog = new ProgressDialog(Watch.this);
        player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
        savedMoviesPositionSharedPreference = getApplicationContext().getSharedPreferences("saved_movies_position",MODE_PRIVATE);
        this.searchExtensions.add("spzip");
        this.searchExtensions.add("dszip");
        toast = new ToastAlert(getApplicationContext(),Watch.this);
        permissionUtils = new PermissionUtils(getApplicationContext(), Watch.this);
    }
    final void initVideo(){
        // Reached from readPhoneStatePermissionGranted and, in trailer mode, from finishInitialize
        // once validateDataContent has set the title and extraction has set movieRealPath. It runs
        // on each resume and sets playbackAction back to PREPARED until the next player event.
        if(validPlaybackVariables()){
            playerTitle.setText(movieTitle);
            playerView.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.VISIBLE);
            initPreparePlayback();
            initDetermineOrientation();
            setVideoViewLayoutParamsToFitScreen();
            playbackAction = "PREPARED";
            initResumeFromPosition();
        }else{
            // With any of the five values empty, the player is released and the screen stays
            // hidden.
            errorOccurred();
            errorToast("All required variables doesn't have a default value. An error has occurred!");
        }
    }
    private void initViews() {
        layout = findViewById(R.id.watch_main_layout);
        playerView = findViewById(R.id.watch_player_view);
        frameLayout = findViewById(R.id.watch_frame_layout);
        playerTitle = findViewById(R.id.watch_player_title);
        elapsedTime = findViewById(R.id.watch_elapsed_time );
        totalTime = findViewById(R.id.watch_total_time);
        playImage = findViewById(R.id.watch_play_image);
        seekbar = findViewById(R.id.watch_seekbar);
        rewindImage = findViewById(R.id.watch_rewind_image);
        forwardImage = findViewById(R.id.watch_forward_image);
        aspectRatioImage = findViewById(R.id.watch_change_aspect_ratio_image);
        pipImage = findViewById(R.id.watch_picture_in_picture_image);
        bufferingProgressBar = findViewById(R.id.watch_progress_bar);
        // The bar starts hidden, matching isBuffering being false, so the first buffering state
        // shows it.
        bufferingProgressBar.setVisibility(View.GONE);
    }

    /**
     * backPressCount is 1 for 1500 ms after the first back press. A second press in that window
     * leaves. In a mode other than the two known ones, nothing happens.
     */
    private int backPressCount;

    /**
     * super.onBackPressed is never called, so the system never finishes this activity on back;
     * leaving happens only through goBack.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        Log.d("Watch.class","onBackPressed");
        if(backPressCount == 1){
            if(watchMode.equals("WATCH-MOVIE")){
                goBack("MOVIES");
            }else if(watchMode.equals("EXTRACT-TRAILER-AND-WATCH")){
                goBack("HOME");
            }
        }else{
            normalToast("Touch again to go back");
            backPressCount = 1;
            StaticTimer.schedule(() -> backPressCount = 0,1500);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Watch.class","onConfigurationChanged");
        // Both orientations resize the player to the current display and keep the full sensor, so
        // the video follows rotation either way.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setVideoViewLayoutParamsToFitScreen();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setVideoViewLayoutParamsToFitScreen();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup that needs no permission happens here once. The package check, the permission
        // request and the start of playback wait for onResume.
        super.onCreate(savedInstanceState);
        Log.d("Watch.class","onCreate");
        AppBootstrap.initialize();
        StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
        setContentView(R.layout.watch_activity);
        activityCreated();
    }
    /**
     * The player is released unless an error already released it, even when it never played. The
     * shared phone-state receiver is unregistered and its flag cleared, so the next Watch can
     * register its own call listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Watch.class","onDestroy");
        // Runs while the player still exists. After an error, validPlayback is false and it does
        // nothing.
        pausePlayback();
        if(player != null){
            player.release();
            playerView.setPlayer(null);
            player = null;
        }
        // Files are deleted only after the player has been released, so it no longer reads the
        // trailer.
        deleteTrailer();
        deleteRealPath();
        screenOn(false);
        if (AppBootstrap.phoneStateReceiverRegistered) {
            unregisterReceiver(AppBootstrap.phoneStateReceiver);
            AppBootstrap.phoneStateReceiverRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Watch.class","onPause");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        Log.d("Watch.class","onPictureInPictureModeChanged");
        // Picture-in-picture exists from API 26. In that mode the control frame is hidden, and it
        // is restored when the window returns to full size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
            if (isInPictureInPictureMode) {
                frameLayout.setVisibility(View.GONE);
            } else {
                frameLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On denial backPressCount is set to 1, so onBackPressed leaves at once instead of asking for a
     * second press.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("Watch.class","onRequestPermissionsResult");
        if (requestCode == REQUEST_PHONE_STATE_PERMISSION) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as denied.
            boolean readPhoneStatePermissionGranted = grantResults.length > 0 && permissionUtils.isPermissionResultsGranted(grantResults);
            if (readPhoneStatePermissionGranted) {
                  readPhoneStatePermissionGranted();
            } else {
                errorToast("Read phone state permission is denied or not granted");
                this.backPressCount = 1;
                onBackPressed();
            }
        }
    }

    /**
     * Restarts playback on return from the background, since onStop paused it. playWhenCreated
     * keeps the initVideo of the following onResume from pausing it again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("Watch.class","onRestart");
         if (this.player != null) {
             player.setPlayWhenReady(true);
             playWhenCreated = true;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("Watch.class", "onResume");
        // Every resume repeats the package check and the permission path, so initVideo and its
        // guards run each time the screen returns.
        verifyPackageId();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("Watch.class","onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Watch.class","onStart");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("Watch.class","onStop");
        // Stopping pauses playback; the player's ready-while-paused state then records
        // savedVideoPosition.
        pausePlayback();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d("Watch.class","onUserLeaveHint");
    }
    private void normalToast(String message) {
        toast.createToast(message, Color.parseColor("#000000"), 14, Color.parseColor("#CCCCCC"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }
    private void packageIdVerified() {
        this.activityCreated = false;
        // The request answers asynchronously in onRequestPermissionsResult. When permission is
        // already granted, playback setup goes on directly.
        if (this.permissionUtils.readPhoneStatePermissionIsNotGranted()) {
            this.permissionUtils.requestReadPhoneStatePermission(REQUEST_PHONE_STATE_PERMISSION);
        } else {
             readPhoneStatePermissionGranted();
        }
    }

    private void pausePlayback(){
        // Only playWhenReady changes here. The state listener then swaps the icon, stops the
        // seekbar looper, clears the keep-screen-on flag and shows the controls.
        if(validPlayback() && player.isPlaying()){
            player.setPlayWhenReady(false);
        }
    }

    private void pipClicked(){
        if (validPlayback()) {
            showControls();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The picture-in-picture window's aspect ratio follows the current size of the
                // player view.
                Rational rational = new Rational(playerView.getWidth(),playerView.getHeight());
                PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(rational).build();
                enterPictureInPictureMode(params);
             } else {
                errorToast("Setting picture in picture isn't available for your device");
             }
             if (this.player.isPlaying())  animateHideControls();
        }
    }
    private void playPlayback(){
        if(validPlayback()){
            // Resumes from savedVideoPosition. That is the last paused or dragged-to position, or
            // 0 after the end, which replays from the start.
            if (!player.isPlaying()) {
                player.seekTo(this.savedVideoPosition);
                player.setPlayWhenReady(true);
            }
        }
    }
    /**
     * Entry point after the permission check. If every value is already set, as on a later resume,
     * the video is simply initialised again. While the progress dialog shows, an extraction that an
     * earlier call started is under way, so nothing starts again. Trailer mode needs an existing
     * file whose extension is spzip or dszip. Movie mode takes the title from the intent and plays
     * realPath as-is.
     */
    private void readPhoneStatePermissionGranted() {
        if (watchProgressDialog.isShowing()) return;
        if(validPlaybackVariables()){
            initVideo();
        }else{
            if(watchMode.equals("EXTRACT-TRAILER-AND-WATCH")){
                if(!StaticFileUtils.isExist(realPath)){
                    errorOccurred();
                    errorToast("File doesn't exist");
                }else{
                    String extension  = getFileExtension(realPath);
                    if((StaticFileUtils.isFile(realPath) && validFileExtension(extension))){
                        extractTrailer(extension);
                    }else{
                        deleteRealPath();
                        errorToast("Not supported");
                    }
                }
            }else if(watchMode.equals("WATCH-MOVIE")){
                movieTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";
                movieRealPath = realPath;
                // The title extra is removed after reading. Once the title and the other values
                // are set, later calls take the initVideo branch instead.
                getIntent().removeExtra("title");
                watchProgressDialog.dismiss();
                initVideo();
            }
        }
    }
    private  void removeBufferingDialog(){
        // The flag keeps showing and removing paired, so calling either one twice changes nothing.
        if(this.isBuffering){
            bufferingProgressBar.setVisibility(View.GONE);
            this.isBuffering = false;
        }
    }
    private void saveMoviePosition(){
        // Saves only from a valid, fully set-up movie-mode playback that has not ended. An ended
        // movie leaves no position, so the next start does not offer to resume at the end.
        if(validPlayback() && validPlaybackVariables()){
            if(!playbackAction.equals("ENDED") && watchMode.equals("WATCH-MOVIE")){
                  savedMoviesPositionSharedPreference.edit().putLong(movieKey, player.getCurrentPosition()).apply();
            }
        }
    }
    private void screenOn(boolean on) {
        // screenOnFlagAdded keeps the window flag added or cleared only once, so repeated calls
        // from player state changes do nothing.
        if (on && !screenOnFlagAdded) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenOnFlagAdded = true;
        } else if (!on && screenOnFlagAdded) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenOnFlagAdded = false;
        }
    }
    private  void rewindVideo(){
        if (validPlayback()) {
            showControls();
            long currentPosition = player.getCurrentPosition();
            // Clamped at zero: at 3000 ms, 3000 - 5000 = -2000 becomes 0.
            currentPosition -= defaultSeekMilliseconds;
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            player.seekTo(currentPosition);
            if (player.isPlaying())  animateHideControls();
        }
    }

    private void setAspectRatio(float value){
        if (validPlayback()) {
            // Sets fixed-width resize mode, then scales the surface view on both axes by value.
            // requireNonNull throws if the player view has no surface view.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            Objects.requireNonNull(playerView.getVideoSurfaceView()).setScaleX(value);
            playerView.getVideoSurfaceView().setScaleY(value);
        }
    }

    private void setDesigns(){
        StaticMiscUtils.setStatusBarColor(Watch.this,Color.BLACK);
    }

    private void setEvents() {
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlButton();
            }
        });
        rewindImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewindVideo();
            }
        });
        forwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardVideo();
            }
        });
        aspectRatioImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               aspectRatioClicked();
            }
        });
        pipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pipClicked();
            }
        });
        // The player listener drives the UI from ExoPlayer state. playbackAction, the play icon,
        // the buffering bar, the seekbar looper and keep-screen-on all change here rather than in
        // the click handlers.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The end stops playing too; it stays "ENDED" so its position is not saved.
                if(isPlaying){
                    playbackAction = "PLAYING";
                }else if(!playbackAction.equals("ENDED")){
                    playbackAction = "PAUSED";
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // Error path: the buffering bar is removed, the player is released through
                // errorOccurred, the cause is logged and the message is shown. playbackAction
                // becomes ERROR.
                removeBufferingDialog();
                errorOccurred();
                Throwable e = error.getCause();
                StaticLogClass.error(error.getMessage(),e);
                errorToast("An error has occurred while preparing the video (" + error.getMessage() + ")");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
                if (playbackState == Player.STATE_BUFFERING) {
                      showBufferingDialog();
                } else if (playbackState == Player.STATE_READY) {
                      removeBufferingDialog();
                    playbackAction = "READY";
                    // The total time is written once, on the first ready state.
                    if (!isPlayerDurationDisplayed) {
                        totalTime.setText(formatMillisecondsToTime(player.getDuration()));
                        isPlayerDurationDisplayed = true;
                    }
                    // Ready and playing: the seekbar looper starts, the screen stays on and the
                    // controls fade after 4 s. Ready but paused: the looper and screen flag stop,
                    // the controls stay visible, and the current position is kept for
                    // playPlayback.
                    if (playWhenReady) {
                        playImage.setImageResource(R.drawable.ic_pause_white);
                        playbackAction = "PLAYING";
                        startLooper();
                        screenOn(true);
                        animateHideControls();
                    } else {
                        playImage.setImageResource(R.drawable.ic_play_arrow_white);
                        playbackAction = "PAUSED";
                        endLooper();
                        screenOn(false);
                        showControls();
                        savedVideoPosition = player.getCurrentPosition();
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    removeBufferingDialog();
                    videoCompleted();
                }
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The seek happens only when the drag ends. onProgressChanged ignores intermediate
            // values, so the player does not seek on every step.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (validPlayback()) {
                    showControls();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (validPlayback()) {
                    showControls();
                    // For example, releasing at 40 of 100 in a 120000 ms video seeks to 48000 ms,
                    // which also becomes the resume point for playPlayback.
                    long position = determineVideoPositionFromSeekbarProgress();
                    player.seekTo(position);
                    savedVideoPosition = player.getCurrentPosition();
                    if (player.isPlaying()) animateHideControls();
                }
            }
        });
        // A single touch toggles the controls and a double touch toggles playback; commitGestures
        // installs both on the player view.
        GestureUtils gestureUtils = new GestureUtils(playerView);
        gestureUtils.TouchGestures(new GestureUtils.SimpleOnTouchGestures() {
            @Override
            public void singleTouch(GestureUtils object, View view) {
                super.singleTouch(object, view);
                videoTouched();
               }

            @Override
            public void doubleTouch(GestureUtils object, View view) {
                super.doubleTouch(object, view);
                videoDoubleTouched();
            }
        });
        gestureUtils.commitGestures();
        // Ringing or off hook pause playback, and idle resumes it from savedVideoPosition through
        // playPlayback.
        CallStateListener callStateListener = new CallStateListener() {
            @Override
            public void onStateIdle() {
                playPlayback();
            }
            @Override
            public void onStateRinging(String incomingNumber) {
                 normalToast("Incoming call from " + incomingNumber);
                pausePlayback();
            }
            @Override
            public void onStateOffHook() {
                pausePlayback();
            }
        };
        // The receiver and its flag are static on AppBootstrap, so only one is registered at a
        // time. If one is already registered, this listener is not installed. onDestroy
        // unregisters the receiver and clears the flag.
        if (!AppBootstrap.phoneStateReceiverRegistered) {
            AppBootstrap.phoneStateReceiver = new PhoneState(callStateListener);
            IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(AppBootstrap.phoneStateReceiver, intentFilter);
            AppBootstrap.phoneStateReceiverRegistered = true;
        }
    }
    private void setVariables() {
        // Each extra is read once and then removed from the intent. deleteRealPath becomes true
        // only for the exact string Yes; a missing extra leaves it false.
        if (getIntent().hasExtra("currentPath")){
            currentPath = getIntent().getStringExtra("currentPath");
            getIntent().removeExtra("currentPath");
        }
        if (getIntent().hasExtra("key")){
            movieKey = getIntent().getStringExtra("key");
            getIntent().removeExtra("key");
        }
        if (getIntent().hasExtra("realPath")) {
            realPath = getIntent().getStringExtra("realPath");
            getIntent().removeExtra("realPath");
        }
        if (getIntent().hasExtra("deleteRealPath")) {
            this.deleteRealPath = Objects.equals(getIntent().getStringExtra("deleteRealPath"), "Yes");
            getIntent().removeExtra("deleteRealPath");
        }
        if (getIntent().hasExtra("ma")) {
            watchMode = getIntent().getStringExtra("ma");
            getIntent().removeExtra("ma");
        }
        // The internal files directory is created if it does not exist yet.
        if(!StaticFileUtils.isDirectory(internalFilesPath)){
            StaticFileUtils.createDirectory(internalFilesPath);
        }
    }

    private void setVideoViewLayoutParamsToFitScreen() {
        // Acts only while the player is visible. initVideo makes it visible before calling, and
        // rotation calls it again to match the new display size.
        if (playerView.getVisibility() == View.VISIBLE) {
            // Update the layout params
            ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
            layoutParams.width = StaticMiscUtils.getDisplayWidthPixels(getApplicationContext());
            layoutParams.height = StaticMiscUtils.getDisplayHeightPixels(getApplicationContext());
            playerView.setLayoutParams(layoutParams);
        }
    }

    private void showBufferingDialog(){
        if(!this.isBuffering){
            this.bufferingProgressBar.setVisibility(View.VISIBLE);
            this.isBuffering = true;
        }
    }
    private void showControls(){
        // Cancels a pending auto-hide and any running fade before making the frame fully visible.
        if(controlsHandler != null){
            controlsHandler.removeCallbacksAndMessages(null);
            controlsHandler = null;
        }
        controlsHidden = false;
        frameLayout.clearAnimation();
        frameLayout.setAlpha(1);
        frameLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Checks the archive, then reads its metadata text in the background. validateDataContent runs
     * in onDone when there is text; an invalid archive is reported in onRun alone.
     */
    private void spzipAnalyzeAndValidateDataContent(String extension) {
        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            String extracted;
            @Override
            public void onRun() {
                try {
                    if(AppBootstrap.isValidSpzip(realPath)){
                        extracted = AppBootstrap.readSpzipData(realPath);
                    }else{
                        watchProgressDialog.dismiss();
                        deleteRealPath();
                        errorToast("An error has occurred while analyzing movie");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onDone() {
                if (extracted != null) validateDataContent(extracted, extension);
            }
        }, 100);
    }
    public void spzipExtractTrailer(String trailerPath){
        // spzip was created and read by spzipReadBlocks. After 1000 ms,
        // SpzipTrailerExtractionListener extracts the TRAILER entry to trailerPath in the
        // background and then leads to initVideo.
        watchProgressDialog.setMessage("Extracting trailer...");
        StaticTimer.scheduleInBackground(new SpzipTrailerExtractionListener(this,trailerPath),1000);
    }

    private void startLooper() {
        this.isLooperStarted = true;
        // Every 1000 ms the seekbar and elapsed time follow the player. The returned handler goes
        // to seekbarHandler so endLooper can cancel it.
        this.seekbarHandler = StaticTimer.scheduleRepeat(new StaticTimer.OnTimerListener() {
            @Override
            public void onRun() {
                if (validPlayback()) {
                    seekbar.setProgress((int) determineSeekbarProgressFromVideoPosition());
                    elapsedTime.setText(formatMillisecondsToTime(player.getCurrentPosition()));
                }
            }
        },1000,0);
    }
    private void successSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.success_sound);
        mediaPlayer.start();
    }
    private void successToast(String message) {
        toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#28802B"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }
    private boolean validPlayback(){
        // False before initVideo (empty action), after errorOccurred (ERROR with the player null),
        // and whenever the player is null.
        return player != null && (playbackAction.equals("PREPARED") || playbackAction.equals("READY") || playbackAction.equals("ENDED") || playbackAction.equals("PLAYING") || playbackAction.equals("PAUSED"));
    }
    private boolean validPlaybackVariables(){
        // All five values must be non-empty. In trailer mode, movieTitle and movieRealPath stay
        // empty until extraction finishes, which sends readPhoneStatePermissionGranted into
        // extraction first.
        return !watchMode.isEmpty() && !realPath.isEmpty() && !movieKey.isEmpty() && !movieTitle.isEmpty() && !movieRealPath.isEmpty();
     }
    public boolean validFileExtension(String extension){
        // Exact, case-sensitive match: spzip passes, SPZIP does not.
        boolean valid = false;
        for(String data : searchExtensions){
            if(data.equals(extension)){
                valid = true;
                break;
            }
        }
        return valid;
    }
    private  void verifyPackageId(){
      // On a mismatch, finishAffinity closes this activity and those below it in the task, and
      // nothing else starts.
      if(!actualPackageId.equals(packageId)){
          finishAffinity();
       }else{
          packageIdVerified();
       }
    }

    private  void videoCompleted(){
        // ENDED keeps validPlayback true, so the play button still works. savedVideoPosition 0 and
        // a seekbar at 0 of 100 make it start over, and the controls stay shown.
        playbackAction = "ENDED";
        playImage.setImageResource(R.drawable.ic_play_arrow_white);
        seekbar.setMax(100);
        seekbar.setProgress(0);
        savedVideoPosition = 0;
        endLooper();
        showControls();
    }
    public void dszipExtractTrailer(String trailerPath) {
        // The new DsZipArchive is kept in dszip before DszipTrailerExtractionListener runs in the
        // background after 100 ms.
        watchProgressDialog.setMessage("Extracting items...");
        dszip = new DsZipArchive();
        StaticTimer.scheduleInBackground(new DszipTrailerExtractionListener(this, trailerPath), 100);
    }

    private void videoDoubleTouched() {
        if (validPlayback()) {
            if (player.isPlaying()) {
                pausePlayback();
            } else {
                playPlayback();
            }
        }
    }
    private HashMap<String, Object> metaDataRetriever(){
        // Reads width and height once; on success the flag caches the map for later calls. If
        // setDataSource or extraction throws, the error is logged, the flag stays false and the
        // next call tries again.
        if(!this.isMetadataRetrieved){
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(movieRealPath);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                metaDataMap.clear();
                metaDataMap.put("width",width);
                metaDataMap.put("height",height);
                retriever.release();
                this.isMetadataRetrieved = true;
            } catch (Throwable e) {
                StaticLogClass.error(e.getMessage(),e);
            }
        }
        return metaDataMap;
    }
    private void videoTouched() {
        if (validPlayback()) {
            // Paused: a touch only brings hidden controls back. Playing: a touch hides visible
            // controls, or shows hidden ones and schedules the 4 s fade.
            if (!player.isPlaying()) {
                if (controlsHidden) {
                    showControls();
                }
            } else {
                if (controlsHidden) {
                    showControls();
                    animateHideControls();
                } else {
                    hideControls();
                }
            }
        }
    }
    public void validateDataContent(String extractedDataContent ,String extension){
        try {
            // Validation order: non-empty valid JSON, then KEYDATAS and TITLE present, then the
            // three other sections present and non-empty. Each failure dismisses the dialog,
            // releases the player, deletes realPath when asked and shows a message. A missing
            // section throws from requireNonNull into the catch block, which does the same.
            String data = extractedDataContent.trim();
            if(data.isEmpty() || !StaticMiscUtils.validJson(extractedDataContent)){
                watchProgressDialog.dismiss();
                errorOccurred();
                deleteRealPath();
                errorToast("An error has occurred while getting the movie metadata");
                return;
            }
            extractedMap =  fromJsonToHashMap(data);
            if(!extractedMap.containsKey("KEYDATAS") || !extractedMap.containsKey("TITLE")){
                watchProgressDialog.dismiss();
                errorOccurred();
                deleteRealPath();
                errorToast("Invalid movie metadata");
                return;
            }
            keyData = Objects.requireNonNull(extractedMap.get("KEYDATAS")).toString(); imageData = Objects.requireNonNull(extractedMap.get("IMAGEDATAS")).toString();
            trailerData = Objects.requireNonNull(extractedMap.get("TRAILERDATAS")).toString(); movieData = Objects.requireNonNull(extractedMap.get("MOVIEDATAS")).toString();
            if(imageData.equals("") || trailerData.equals("") || movieData.equals("")){
                watchProgressDialog.dismiss();
                errorOccurred();
                deleteRealPath();
                errorToast("The movie key wasn't identified in the metadata");
                return;
            }
            // Sections are written back to JSON and parsed again so each becomes a HashMap of its
            // own. Gson reads JSON numbers as Double, so a numeric KEY of 42 ends up as 42.0.
            keyData = new Gson().toJson(extractedMap.get("KEYDATAS")); imageData = new Gson().toJson(extractedMap.get("IMAGEDATAS"));
            trailerData = new Gson().toJson(extractedMap.get("TRAILERDATAS")); movieData =  new Gson().toJson(extractedMap.get("MOVIEDATAS"));
             keyDataMapper = fromJsonToHashMap(keyData); imageDataMapper = fromJsonToHashMap(imageData); trailerDataMapper = fromJsonToHashMap(trailerData); movieDataMapper = fromJsonToHashMap(movieData);
            movieTitle = Objects.requireNonNull(extractedMap.get("TITLE")).toString();
            // This local movieKey comes from the metadata and shadows the field. The field keeps
            // the key from the intent, which is used for saved positions.
            String movieKey = Objects.requireNonNull(keyDataMapper.get("KEY")).toString();
            final String cacheDirectory = storageUtils.getInternalApplicationCacheDirectory();
            // The trailer path is the cache directory plus /Trailer, KEY, a dot and EXT, so KEY
            // abc and EXT mp4 give <cache>/Trailerabc.mp4. A KEY or EXT that leads outside the
            // cache directory fails the check below and goes to the catch block.
            final String trailerPath =  cacheDirectory + "/Trailer" + movieKey + "." + Objects.requireNonNull(trailerDataMapper.get("EXT")).toString();
            if(!isInsideDirectory(cacheDirectory, trailerPath)){
                throw new IllegalArgumentException("Invalid movie metadata");
            }
            if(extension.equals("spzip")){
                this.spzipReadBlocks(trailerPath);
             }else if(extension.equals("dszip")){
                dszipExtractTrailer(trailerPath);
             }
        } catch (Throwable e) {
           watchProgressDialog.dismiss();
           errorOccurred();
            deleteRealPath();
            errorToast(e.getMessage());
            StaticLogClass.error(e.getMessage(),e);
        }
    }
    public void spzipReadBlocks(String trailerPath) {
        // readBlocks must finish before extraction, so spzipExtractTrailer is only scheduled from
        // onDone. spzip is the field that SpzipTrailerExtractionListener reads.
        watchProgressDialog.setMessage("Reading blocks...");
         spzip = new SpZipArchive(realPath);
         StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            @Override
            public void onRun() {
                spzip.readBlocks();
             }
            @Override
            public void onDone() {
                spzipExtractTrailer(trailerPath);
            }
        }, 1000);
    }

    private boolean isInsideDirectory(String directory, String path) throws IOException {
        // Canonical paths resolve .. and symbolic links first. The separator is appended so a
        // sibling is rejected: with base /data/cache, /data/cache2/x fails but /data/cache/x
        // passes.
        String base = new File(directory).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private HashMap<String,Object> fromJsonToHashMap(String json){
        // TypeToken keeps the generic HashMap type for Gson; nested objects inside come back as
        // Gson's own map type rather than HashMap.
        return new Gson().fromJson(json, new TypeToken<HashMap<String,Object>>() {}.getType());
    }
}
