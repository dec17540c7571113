/*
 * Adapts one callback of an OnTimerBackgroundListener into a Runnable, picked by its mode, so
 * StaticTimer can post onRun and onDone as two separate main-thread messages, in that order.
 */
package com.cyrimex.senestro.core.utils.statics;

public final class BackgroundTimerListenerRunnable implements Runnable {
    private final Mode mode;
    private final StaticTimer.OnTimerBackgroundListener listener;

    public enum Mode {
        ON_RUN, ON_DONE
    }

    public BackgroundTimerListenerRunnable(StaticTimer.OnTimerBackgroundListener listener, Mode mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A null mode throws NullPointerException here; any Mode constant other than ON_RUN would
        // fall through to onDone.
        switch (mode) {
            case ON_RUN:
                listener.onRun();
                break;
            case ON_DONE:
                listener.onDone();
                break;
            default:
                listener.onDone();
                break;
        }
    }
}
