package com.cyrimex.senestro.core.utils.statics;

import android.os.Handler;
import android.os.Looper;

/**
 * StaticTimer is a utility class that provides various methods for scheduling or repeating timers whose callbacks are posted to the main thread.
 */
public class StaticTimer {

    public interface OnTimerListener {
        /**
         * Callback method for handling a timer event.
         * Implementations should override this method to specify the behavior to be executed when the timer completes or a repetition occurs.
         */
        public void onRun();
    }

    public interface OnTimerBackgroundListener {
        /**
         * Callback method for handling a timer event.
         * Implementations should override this method to specify the behavior to be executed after {@link #onRun()} when the timer fires.
         */
        public void onDone();

        /**
         * Callback method for handling a timer event.
         * Implementations should override this method to specify the behavior to be executed first when the timer fires.
         */
        public void onRun();
    }

    /**
     * Empty defaults let callers override only the callback they need.
     */
    public static abstract class SimpleOnTimerBackgroundListener implements OnTimerBackgroundListener {
        @Override
        public void onDone() {
        }

        @Override
        public void onRun() {
        }
    }

    /**
     * Schedules a timer on the main thread to run after a specified delay.
     *
     * @param callback The callback to be executed when the timer completes.
     * @param delay    The delay in milliseconds before the timer should complete.
     * @return The {@link Handler} associated with the timer.
     */
    public static Handler schedule(final OnTimerListener callback, final long delay) {
        // A new Handler per call means removeCallbacksAndMessages(null) on the returned handler
        // cancels only this timer, including a callback already posted but not yet run.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                // The callback is posted again rather than called here, so it runs on a later
                // main-thread message than the delayed one.
                handler.post(new TimerListenerRunnable(callback, TimerListenerRunnable.Mode.ON_RUN));
            }
        }, delay);
        return handler;
    }

    /**
     * Schedules a timer to run after a specified delay, posting {@code onRun} and then {@code onDone} to the main thread.
     * The wrapping {@link Thread} is only used as a {@link Runnable}; it is not started.
     *
     * @param callback The callback to be executed when the timer fires.
     * @param delay    The delay in milliseconds before the timer should complete.
     * @return The {@link Handler} associated with the timer.
     */
    public static Handler scheduleInBackground(final OnTimerBackgroundListener callback, final long delay) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The Thread is never started; the handler calls its run() on the main thread.
        handler.postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                // Both posts go to the same main-thread queue one after the other, so onRun always
                // runs before onDone for the same firing.
                handler.post(new BackgroundTimerListenerRunnable(callback, BackgroundTimerListenerRunnable.Mode.ON_RUN));
                handler.post(new BackgroundTimerListenerRunnable(callback, BackgroundTimerListenerRunnable.Mode.ON_DONE));
            }
        }), delay);
        return handler;
    }

    /**
     * Repeatedly schedules a timer on the main thread with a fixed delay and an optional limit on the number of repetitions.
     *
     * @param callback      The callback to be executed when the timer repeats.
     * @param duration      The duration of the timer in milliseconds.
     * @param endRepeatTime The number of times the timer should repeat, or 0 or less for infinite repetitions.
     * @return The {@link Handler} associated with the repeated timer.
     */
    public static Handler scheduleRepeat(final OnTimerListener callback, final int duration, final int endRepeatTime) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            // Touched only on the main thread, so the count needs no synchronization.
            int endTimes = 0;

            public void run() {
                handler.post(new TimerListenerRunnable(callback, TimerListenerRunnable.Mode.ON_RUN));
                endTimes++;
                // Counting happens after posting, so endRepeatTime 3 gives three callbacks, at
                // about duration, 2×duration and 3×duration.
                if (endRepeatTime > 0 && endTimes >= endRepeatTime) {
                    // Limit reached: stop rescheduling; the last callback is still pending.
                    return;
                }
                // The next delay starts when this tick runs, so lateness on the main thread builds
                // up instead of being caught up.
                handler.postDelayed(this, duration);
            }
        }, duration);
        return handler;
    }

    /**
     * Repeatedly schedules a timer with a fixed delay and an optional limit on the number of repetitions,
     * posting {@code onRun} and then {@code onDone} to the main thread on each repetition.
     *
     * @param callback      The callback to be executed when the timer repeats.
     * @param duration      The duration of the timer in milliseconds.
     * @param endRepeatTime The number of times the timer should repeat, or 0 or less for infinite repetitions.
     * @return The {@link Handler} associated with the repeated timer.
     */
    public static Handler scheduleRepeatInBackground(final OnTimerBackgroundListener callback, final int duration, final int endRepeatTime) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Same pattern as scheduleRepeat, but each tick posts onRun then onDone before counting,
        // so a limit of 2 yields two pairs.
        handler.postDelayed(new Thread(new Runnable() {
            private int endTimes = 0;

            public void run() {
                handler.post(new BackgroundTimerListenerRunnable(callback, BackgroundTimerListenerRunnable.Mode.ON_RUN));
                handler.post(new BackgroundTimerListenerRunnable(callback, BackgroundTimerListenerRunnable.Mode.ON_DONE));
                endTimes++;
                if (endRepeatTime > 0 && endTimes >= endRepeatTime) {
                    // Limit reached: stop rescheduling; the last callbacks are still pending.
                    return;
                }
                handler.postDelayed(this, duration);
            }
        }), duration);
        return handler;
    }

}
