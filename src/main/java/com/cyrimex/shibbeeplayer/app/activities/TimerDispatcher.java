package com.cyrimex.shibbeeplayer.app.activities;

import com.cyrimex.senestro.core.utils.statics.StaticTimer;

// Forwards a timer run to one of the two Watch background listeners, chosen by kind
public final class TimerDispatcher implements StaticTimer.OnTimerListener {
    /**
     * kind 0 routes to SpzipTrailerExtractionListener; every other value routes to
     * DszipTrailerExtractionListener.
     */
    public final int kind;
    public final StaticTimer.OnTimerBackgroundListener instance;
    public final String token;

    public TimerDispatcher(StaticTimer.OnTimerBackgroundListener instance, String s, int kind) {
        this.kind = kind;
        this.instance = instance;
        this.token = s;
    }

    @Override
    public final void onRun() {
        int kind = this.kind;
        String token = this.token;
        StaticTimer.OnTimerBackgroundListener instance = this.instance;
        switch (kind) {
            case 0:
                // The casts throw ClassCastException if instance does not match the class chosen
                // by kind.
                SpzipTrailerExtractionListener.finishInitialize((SpzipTrailerExtractionListener) instance, token);
                return;
            default:
                DszipTrailerExtractionListener.handleResult((DszipTrailerExtractionListener) instance, token);
                return;
        }
    }
}
