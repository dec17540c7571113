package com.cyrimex.senestro.core.classes;

import android.content.Context;
import android.os.Handler;

public class BackgroundTasksClass {

    // Schedule time for the background task, in milliseconds (5000ms).
    private final int scheduleTime = 5000;

    // Handler for scheduling and running tasks.
    private Handler handler = null;

    // Thread for executing background tasks.
    private Thread thread = null;

    // Flag to indicate if tasks are currently running.
    private volatile boolean areTaskRunning = false;

    /**
     * Check if tasks are currently running.
     *
     * @return True if tasks are running, false otherwise.
     */
    public boolean areTaskRunning() {
        return areTaskRunning;
    }

    /**
     * Start the background tasks on a fixed schedule.
     *
     * @param context The context (currently unused).
     */
    public void startTasks(Context context) {
        // Only the first call schedules the loop; later calls do nothing until stopTasks clears
        // the handler.
        if (handler == null) {
            // new Handler() binds to the calling thread's Looper, so startTasks must run on a
            // thread that has one.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A tick is skipped while the previous worker has not reset the flag, keeping
                    // to one worker per tick.
                    if (!areTaskRunning) {
                        areTaskRunning = true;

                        // Create a new thread to execute background tasks.
                        thread = new Thread(() -> {
                            areTaskRunning = false;
                        });

                        // Start the background thread.
                        thread.start();
                    }

                    // Schedule the next task execution after the specified schedule time.
                    handler.postDelayed(this, scheduleTime);
                }
            }, scheduleTime);
        }
    }

    /**
     * Stop the background tasks and release associated resources.
     */
    public void stopTasks() {
        if (handler != null) {
            // Remove any pending callbacks and messages from the handler.
            handler.removeCallbacksAndMessages(null);
            // Clearing the handler lets a later startTasks schedule again.
            handler = null;
        }
        if (thread != null) {
            // Interrupt the background thread and clear it.
            thread.interrupt();
            thread = null;
        }
    }
}
