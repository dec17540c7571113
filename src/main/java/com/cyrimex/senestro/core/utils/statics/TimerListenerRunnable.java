/*
 * Wraps an OnTimerListener as a Runnable so StaticTimer's schedule and scheduleRepeat can post its
 * onRun to the main-thread Handler; every branch calls onRun.
 */
package com.cyrimex.senestro.core.utils.statics;

public final class TimerListenerRunnable implements Runnable {
    private final Mode mode;
    private final StaticTimer.OnTimerListener listener;

    public enum Mode {
        ON_RUN
    }

    public TimerListenerRunnable(StaticTimer.OnTimerListener listener, Mode mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A null mode throws NullPointerException before the listener is called.
        switch (mode) {
            case ON_RUN:
                listener.onRun();
                break;
            default:
                listener.onRun();
                break;
        }
    }
}
