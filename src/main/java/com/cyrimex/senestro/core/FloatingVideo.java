/*
 * Shows a single overlay window that plays a video, and keeps the playing flag and the play
 * button's icon in step as playback is toggled. The view field doubles as the shown-or-not state:
 * show does nothing while it is set, and close clears it so the next show builds a fresh window.
 * The static click handlers are package-private and take the instance they act on as an argument.
 */
package com.cyrimex.senestro.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * A small window over other apps that plays one video file. The play button pauses and plays
 * again, the close button closes the window, and a click on the video shows or hides the
 * buttons. Showing it needs the overlay permission.
 */
public class FloatingVideo {

    private final WindowManager windowManager;
    private final Context context;
    /**
     * Non-null exactly while the overlay is added to the window manager.
     */
    private View view = null;
    private VideoView videoView = null;
    private ImageView playButton = null;
    /**
     * Records whether play or pause ran last; the toggle reads it to pick the next action.
     */
    private boolean playing = false;

    public FloatingVideo(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing while the window is already shown.
     */
    @SuppressLint("InflateParams")
    public void show(String videoPath) {
        if (view != null) {
            return;
        }
        view = LayoutInflater.from(context).inflate(R.layout.floating_video, null);
        videoView = view.findViewById(R.id.floating_video_view);
        playButton = view.findViewById(R.id.floating_ic_play);
        playButton.setOnClickListener(new FloatingVideoActionListener(this, 0));
        view.findViewById(R.id.floating_ic_close).setOnClickListener(new FloatingVideoActionListener(this, 1));
        videoView.setOnClickListener(new FloatingVideoClickListener());
        // TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps;
        // FLAG_NOT_FOCUSABLE leaves key input and focus with whatever app is behind the window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager.addView(view, params);
        // The view is attached before the path is set. If VideoView.start runs before the file is
        // prepared, it only records that it should play, so playback begins once the file is
        // ready.
        videoView.setVideoPath(videoPath);
        play();
    }

    public void close() {
        if (view != null) {
            videoView.stopPlayback();
            windowManager.removeView(view);
            view = null;
            playing = false;
        }
    }

    private void play() {
        videoView.start();
        playing = true;
        // The icon shows the action the next press will take: pause while playing, play while
        // paused.
        playButton.setImageResource(R.drawable.ic_pause_white);
    }

    private void pause() {
        videoView.pause();
        playing = false;
        playButton.setImageResource(R.drawable.ic_play_arrow_white);
    }

    static void onPrimaryActionClicked(FloatingVideo floatingVideo, View view) {
        if (floatingVideo.playing) {
            floatingVideo.pause();
        } else {
            floatingVideo.play();
        }
    }

    static void onSecondaryActionClicked(FloatingVideo floatingVideo, View view) {
        floatingVideo.close();
    }

    static void onViewClicked(View view) {
        // The root view is this overlay's own root, so the controls are looked up inside this
        // window. Any state other than VISIBLE, INVISIBLE included, turns them visible.
        View controls = view.getRootView().findViewById(R.id.floating_linear1);
        controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
