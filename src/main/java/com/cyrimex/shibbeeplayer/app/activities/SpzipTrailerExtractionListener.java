/*
 * Background step of trailer mode for a Watch screen. onRun extracts the TRAILER entry of
 * watch.spzip to trailerPath. onDone then sets the dialog text and schedules a TimerDispatcher of
 * kind 0 after 100 ms, and finishInitialize points the watch at the extracted file and starts its
 * video.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import com.cyrimex.senestro.core.utils.statics.StaticTimer;

class SpzipTrailerExtractionListener implements StaticTimer.OnTimerBackgroundListener {
    final Watch watch;
    final String trailerPath;
    public SpzipTrailerExtractionListener(Watch watch, String trailerPath) {
        this.watch = watch;
        this.trailerPath = trailerPath;
    }

    @Override
    public void onRun() {
        this.watch.spzip.extract("TRAILER", trailerPath);
     }

    @Override
    public void onDone() {
        this.watch.watchProgressDialog.setMessage("Initializing...");
        StaticTimer.schedule(new TimerDispatcher(this, trailerPath, 0), 100);
    }

    /**
     * Called by TimerDispatcher for kind 0.
     */
    static void finishInitialize(SpzipTrailerExtractionListener listener, String path) {
        listener.finishInitialize(path);
    }

    private void finishInitialize(String path) {
            // Set before initVideo, whose check needs this path to be non-empty.
            this.watch.movieRealPath = path;
            this.watch.watchProgressDialog.dismiss();
            this.watch.clearNecessaryVars();
            this.watch.initVideo();
      }
}
