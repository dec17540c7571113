/*
 * Writes each lifecycle event of every activity to the debug log once registered with the
 * Application, with the event name as the message. It keeps no state and changes nothing.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logs every activity's lifecycle events, tagged as the activities tag their own.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * The tag is the simple class name plus ".class", for example "Movies.class". Movies uses the
     * same tag in its own Log.d calls, so one filter shows both.
     */
    private static void log(Activity activity, String event) {
        Log.d(activity.getClass().getSimpleName() + ".class", event);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        log(activity, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        log(activity, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        log(activity, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        log(activity, "onActivityPaused");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        log(activity, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        log(activity, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        log(activity, "onActivityDestroyed");
    }
}
