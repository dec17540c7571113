package com.cyrimex.shibbeeplayer.app.activities;

import com.cyrimex.senestro.core.utils.statics.StaticTimer;

// Forwards a timer run to one of the two Watch background listeners, chosen by kind
public final class TimerDispatcher implements StaticTimer.OnTimerListener {
    /**
     * kind 0 routes to SpzipTrailerExtractionListener; every other value routes to
     * DszipTrailerExtractionListener.
     */
    public final int kind;
    public final StaticTimer.OnTimerBackgroundListener listener;
    public final String path;

    public TimerDispatcher(StaticTimer.OnTimerBackgroundListener listener, String path, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.path = path;
    }

    @Override
    public final void onRun() {
        switch (kind) {
            case 0:
                // The casts throw ClassCastException if listener does not match the class chosen
                // by kind.
                SpzipTrailerExtractionListener.finishInitialize((SpzipTrailerExtractionListener) listener, path);
                return;
            default:
                DszipTrailerExtractionListener.handleResult((DszipTrailerExtractionListener) listener, path);
                return;
        }
    }
}
