/*
 * Tracks how many activities are started and runs ActivityTracker's registered callbacks each time
 * the count rises from zero to one, meaning the app returns to the foreground.
 * ActivityTracker.registerCallbacks installs it on the Application, and the count lives in
 * ActivityTracker's shared static field.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityTracker.setActivityCount(ActivityTracker.getActivityCount() + 1);

        // Example: A starts (1, callbacks run), B starts (2, nothing), both stop (0), A restarts
        // (1, callbacks run again).
        if (ActivityTracker.getActivityCount() == 1) {
            CopyOnWriteArraySet<Function0> callbacks = (CopyOnWriteArraySet<Function0>) ActivityTracker.getCallbacks();
            for (Function0 callback : callbacks) {
                // A failing callback does not stop the remaining ones.
                try {
                    callback.invoke();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int activityCount = ActivityTracker.getActivityCount();
        // The guard keeps the count from going below zero if a stop arrives without a matching
        // start.
        if (activityCount > 0) {
            ActivityTracker.setActivityCount(ActivityTracker.getActivityCount() - 1);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
