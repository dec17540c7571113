/*
 * Works in two steps under StaticTimer. onRun extracts the dszip's TRAILER entry to trailerPath
 * with a null password. onDone updates the progress message and schedules a TimerDispatcher of
 * kind 1, which calls back into handleResult. handleResult points Watch at the extracted file,
 * dismisses the dialog, clears Watch's state and starts playback. Watch's dszip and realPath must
 * therefore be set before the job runs.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import com.cyrimex.senestro.core.utils.statics.StaticTimer;

/**
 * Background job that extracts the TRAILER entry of a dszip, which needs no password, into
 * trailerPath, then has Watch play it.
 */
class DszipTrailerExtractionListener implements StaticTimer.OnTimerBackgroundListener {
    final Watch watch;
    final String trailerPath;
    public DszipTrailerExtractionListener(Watch watch, String trailerPath) {
        this.watch = watch;
        this.trailerPath = trailerPath;
    }

    @Override
    public void onRun() {
        this.watch.dszip.extract(this.watch.realPath, "TRAILER", trailerPath, null);
    }

    @Override
    public void onDone() {
        this.watch.watchProgressDialog.setMessage("Initializing...");
        StaticTimer.schedule(new TimerDispatcher(this, trailerPath, 1), 100);
    }

    /**
     * Called by TimerDispatcher for every kind other than 0.
     */
    static void handleResult(DszipTrailerExtractionListener listener, String path) {
        listener.handleResult(path);
    }

    private void handleResult(String path) {
        this.watch.movieRealPath = path;
        this.watch.watchProgressDialog.dismiss();
        this.watch.clearNecessaryVars();
        this.watch.initVideo();
    }
}
